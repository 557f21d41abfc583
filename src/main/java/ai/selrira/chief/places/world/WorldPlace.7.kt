package ai.selrira.chief.places.world

import ai.selrira.chief.client.places.WorldItem
import ai.selrira.chief.client.places.WorldScene
import ai.selrira.chief.theme.CardEmptyLine
import ai.selrira.chief.theme.ManageLink
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun WorldGroups(scene: WorldScene, visible: List<WorldItem>, m: WorldModel) {
    val view: @Composable RowScope.() -> Unit = { ViewMenu(m.mode, m::lens) }
    val row: @Composable (WorldItem) -> Unit = { it: WorldItem -> WorldRow(it, false) { m.choose(it.id) } }
    when (m.mode) {
        // List: one flat, sorted catalog of the visible items.
        "list" -> ManageSection("All", actions = view) {
            // Sorting by id keeps the list order independent of the order of the visible items.
            ManageList(visible.sortedBy { it.id }, row = row)
        }
        // People & agents: each person followed by the agents under them (nested), then the
        // remaining agents flat.
        "team" -> {
            // Items with any other role are left out of this view.
            val people = visible.filter { it: WorldItem -> it.role == "person" }
            val agents = visible.filter { it: WorldItem -> it.role == "agent" }
            // Agents owned by a person nest under that person; any other agent is listed flat.
            val under: (WorldItem) -> List<WorldItem> = { p: WorldItem ->
                agents.filter { a: WorldItem -> ownerId(a, scene) == p.id }
            }
            // IDs of agents already nested under a visible person, so the flat tail below skips
            // them and each such agent is listed once.
            val underId = people.flatMap(under).map { it: WorldItem -> it.id }.toSet()
            // The Boolean marks nesting. Agents whose owner is not a visible person fall into the
            // flat tail, after all people.
            val pairs = people.flatMap { p: WorldItem ->
                listOf(p to false) + under(p).map { it to true }
            } + agents.filter { a: WorldItem -> a.id !in underId }.map { it to false }
            ManageSection("People & agents", actions = view) {
                if (pairs.isEmpty()) CardEmptyLine("No people or agents on this map")
                else ManageList(pairs, row = { (item, nested): Pair<WorldItem, Boolean> ->
                    WorldRow(item, nested) { m.choose(item.id) }
                })
            }
        }
        // Access: the caps and spaces on the map.
        "access" -> {
            val held = visible.filter { it: WorldItem -> it.role == "cap" || it.role == "space" }
            ManageSection("Current access", actions = view) {
                if (held.isEmpty()) CardEmptyLine("No caps or spaces on this map")
                else ManageList(held, row = row)
            }
        }
        else -> {
            // Per-context "show more" set; keyed on the scene revision so a new revision closes
            // every group again.
            val open = remember(scene.revision) { mutableStateOf(setOf<String>()) }
            // Only the first five contexts show until the overflow link is used or a query is set.
            val overview = remember(scene.revision) { mutableStateOf(false) }
            // Contexts with no visible member are dropped, so the "more contexts" count only
            // covers groups that would show items.
            val contextRoots = scene.contexts.filter { ctx -> visible.any { it.context == ctx.id } }
            // With eight non-empty contexts and no query, five show and the link reads "3 more
            // contexts ›". Any query shows them all.
            val rootShown = if (overview.value || m.query.isNotEmpty()) contextRoots else contextRoots.take(5)
            rootShown.forEachIndexed { n, ctx ->
                val members = visible.filter { it.context == ctx.id }
                // Members come only from the visible items; the open set only changes how many
                // of them show.
                val shown = if (m.query.isNotEmpty() || ctx.id in open.value) members else members.take(3)
                // Footer: an "N more ›" link that opens the whole group; the count is this
                // group's hidden members.
                val footer: (@Composable () -> Unit)? =
                    if (shown.size < members.size) ({
                        // With seven members and three shown, this reads "4 more ›". Tapping adds
                        // the context to the open set, which lasts until the scene revision
                        // changes.
                        ManageLink(
                            "${members.size - shown.size} more ›",
                            Modifier.padding(horizontal = 14.dp),
                        ) { open.value = open.value + ctx.id }
                    }) else null
                // The view menu appears only on the first context group.
                ManageSection(ctx.title, actions = {
                    if (n == 0) ViewMenu(m.mode, m::lens)
                }) { ManageList(shown, row = row); footer?.invoke() }
            }
            // The link is left out once every non-empty context is shown.
            if (rootShown.size < contextRoots.size) {
                ManageLink(
                    "${contextRoots.size - rootShown.size} more contexts ›",
                ) { overview.value = true }
            }
        }
    }
}

/** The person an agent works for on the map: the first person a link joins it to. */
private fun ownerId(agent: WorldItem, scene: WorldScene): String? {
    val people = scene.items.filter { it.role == "person" }.map { it.id }.toSet()
    return scene.links.firstNotNullOfOrNull { link ->
        when (agent.id) {
            link.from -> link.to.takeIf { it in people }
            link.to -> link.from.takeIf { it in people }
            else -> null
        }
    }
}
