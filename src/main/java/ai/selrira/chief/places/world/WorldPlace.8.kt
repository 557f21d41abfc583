package ai.selrira.chief.places.world

import ai.selrira.chief.client.places.WorldItem
import ai.selrira.chief.client.places.WorldScene
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable fun WorldItemContent(item: WorldItem, scene: WorldScene, model: WorldModel, scope: CoroutineScope) {
    val colors = Chief.colors
    // Links count in either direction. A link from the item to itself appears once.
    val connections = scene.links.filter { it.from == item.id || it.to == item.id }
    val name: (String) -> String = { key -> relatedItemTitle(scene, key) }
    ManageColumn {
        WorldButton("Back to World") { model.back() }
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2), horizontalAlignment = Alignment.Start,) {
            ChiefText(
                text = item.title, type = ChiefType.heading, color = colors.text,
                modifier = Modifier.semantics { heading() },
            )
            // Only the first character is uppercased, e.g. "space" shows as "Space".
            ChiefText(
                text = "${item.role.replaceFirstChar { it.uppercase() }} · ${basis(item.provenance)}",
                type = ChiefType.small, color = colors.textSecondary,
            )
            item.state?.let { ChiefText(text = it, type = ChiefType.body, color = colors.text) }
            ChiefText(text = item.qualification, type = ChiefType.small, color = colors.textSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.Top) {
                // Each evidence entry gets its own identically labelled button. Opening runs in
                // the passed scope because openEvidence is suspending.
                item.evidence.forEach { evidence ->
                    WorldButton("Open evidence", ButtonKind.SECONDARY) { scope.launch { openLinkEvidence(model, evidence) } }
                }
                // Explore needs both the "space" role and an id with the "space:" prefix, and the
                // prefix is removed before scoping. Items that carry evidence never get Open
                // details, even with an href.
                if (item.role == "space" && item.id.startsWith("space:")) {
                    WorldButton("Explore this space", ButtonKind.SECONDARY) { model.scope(item.id.removePrefix("space:")) }
                } else if (item.href != null && item.evidence.isEmpty()) {
                    WorldButton("Open details", ButtonKind.SECONDARY) { model.openDetail(item) }
                }
            }
        }
        ManageSection("Connected") { WorldItemLinks(connections, item, name, model) }
        // This gathers evidence from the connecting links, not from the item itself, so the
        // section is hidden when no link has any. Duplicates are kept.
        val evidence = connections.flatMap { it.evidence }
        if (evidence.isNotEmpty()) {
            ManageSection("Why Chief thinks so") { WorldItemWhy(evidence, scope, model) }
        }
    }
}

/**
 * Any unlisted role falls back to the work icon.
 */
internal fun worldIcon(role: String): ChiefIcon = when (role) {
    "cap" -> ChiefIcon.CAP
    "agent" -> ChiefIcon.AGENT
    "space" -> ChiefIcon.SPACE
    "subject", "intention", "decision" -> ChiefIcon.FOLDER
    else -> ChiefIcon.WORK
}
