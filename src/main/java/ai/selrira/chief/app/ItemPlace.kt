/*
 * Picks the detail screen for one WorldItem by checking its role, id prefix and href against fixed
 * formats before opening anything. Each valid branch starts its loading in a LaunchedEffect keyed
 * on the item id, so loading reruns only when a different item is shown. The screen itself is
 * drawn from state in the shared model. Items with role agent, cap or decision whose address fails
 * its check show a plain message, and all other items fall through to the memory screen.
 */
package ai.selrira.chief.app

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.WorldItem
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.agents.AgentsPart
import ai.selrira.chief.places.agents.AgentsPlace
import ai.selrira.chief.places.caps.CapsPlace
import ai.selrira.chief.places.chat.ChatPlace
import ai.selrira.chief.places.memory.MemoryPart
import ai.selrira.chief.places.memory.MemoryPlace
import ai.selrira.chief.places.spaces.SpacesPlace
import ai.selrira.chief.shell.LocalPlaceTabs
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

@Composable
internal fun ItemPlace(
    model: ChiefAppModel,
    api: ChiefApi,
    showComputerSignIn: (String) -> Unit,
    item: WorldItem,
) {
    // Sets LocalPlaceTabs to false for every screen rendered below.
    CompositionLocalProvider(LocalPlaceTabs provides false) {
        when {
            // An id of just "agent:" leaves an empty name, fails the 1..200 length check and
            // reaches the unavailable message.
            item.role == "agent" && item.id.startsWith("agent:") &&
                item.id.removePrefix("agent:").length in 1..200 -> {
                // Both calls run in order in one coroutine, so the agent list is loaded before one
                // agent is opened.
                LaunchedEffect(item.id) { model.agents.load(api); model.agents.open(item.id.removePrefix("agent:")) }
                AgentsPlace(model.agents, api, part = AgentsPart.AGENTS, links = agentsLinks(model, showComputerSignIn))
            }
            // Space and cap ids must be 26-character Crockford base32 ids.
            item.href?.startsWith("/spaces/") == true && item.href!!.removePrefix("/spaces/").matches(Regex("^[0-9A-HJKMNP-TV-Z]{26}$")) -> {
                // Lowercase ids or ids containing I, L, O or U fail the regex above and fall to
                // later branches.
                val id = item.href!!.removePrefix("/spaces/")
                LaunchedEffect(item.id) { model.openSpace(id) }
                SpacesPlace(model.chat)
            }
            item.role == "cap" && item.id.startsWith("cap:") && item.id.removePrefix("cap:").matches(Regex("^[0-9A-HJKMNP-TV-Z]{26}$")) ->
                CapsPlace(api, item.id.removePrefix("cap:"))
            item.role == "decision" && item.id.startsWith("card:") && item.href?.startsWith("/chat") == true -> {
                val conversation = item.id.removePrefix("card:")
                // The href's conversation query parameter becomes the space argument and may be
                // absent.
                val space = Uri.parse(item.href!!).getQueryParameter("conversation")
                if (ChatApi.isUuid(conversation) && (space == null || ChatApi.isUuid(space))) {
                    LaunchedEffect(item.id) { model.chat.open(conversation, space) }
                    ChatPlace(model.chat)
                } else ChiefText("This detail address is unavailable. Read World again to validate it.", ChiefType.body)
            }
            // Known roles whose address failed validation above.
            item.role in setOf("agent", "cap", "decision") -> ChiefText("This detail address is unavailable. Read World again to validate it.", ChiefType.body)
            else -> MemoryPlace(model.memory, api, if (item.role == "subject") MemoryPart.PROJECTS else MemoryPart.MEMORY) { space -> model.openSpace(space) }
        }
    }
}
