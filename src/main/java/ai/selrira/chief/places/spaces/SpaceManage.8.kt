package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.places.chat.ChatListeningModeSheet
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.rememberChatListening
import ai.selrira.chief.shell.LocalOpenAccess
import ai.selrira.chief.theme.PageRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler

/**
 * The "You here" card of a space: rows for your Chief, your agents, your memory,
 * the linked chat's notifications, access and connections.
 */
@Composable
fun YouHereCard(model: ChatModel, space: String, open: (ManageSheet) -> Unit) {
    val s = model.spaces
    val people = s.people[space]
    val memory = s.memories[space]
    val openAccess = LocalOpenAccess.current
    val uriHandler = LocalUriHandler.current

    // The space's linked chat: from its discussions, else its details, else its row.
    // Only a UUID counts as a chat id.
    val chatId = (s.discussions[space]?.conversationId
        ?: s.details[space]?.conversationId
        ?: s.row(space)?.conversationId)
        ?.takeIf { ChatApi.isUuid(it) }

    val spaceName = s.name(space)
    // The Chief row shows and changes how Chief listens in this space's chat.
    val listening = rememberChatListening(
        model = model,
        spaceId = space,
        chatId = chatId,
        spaceName = spaceName,
        userOrganized = s.holds,
    ) {}
    // Keyed on the space, so switching to another space closes the listening-mode sheet instead of
    // carrying it over.
    var modesOpen by remember(space) { mutableStateOf(false) }

    // Your own agents: yours, a primary identity, and not a guest. Guests appear in neither this
    // list nor the connections list.
    val own = people?.agents.orEmpty()
        .filter { it.yours && it.primaryIdentity && it.guestAgentId == null }
    // Connections are non-primary, non-guest agents, whoever owns them. Since `own` needs a
    // primary identity, the two lists never share an agent.
    val technical = people?.agents.orEmpty()
        .filterNot { it.primaryIdentity || it.guestAgentId != null }

    // Opens a page of the web app.
    val web: (String) -> Unit = remember(s, uriHandler) {
        { path: String -> webPageLink(s, uriHandler, path) }
    }

    Card(model = s, title = "You here", rows = buildList {
        add(CardRow("chief") {
            PageRow(
                title = "Your Chief here",
                subtitle = listening.modeWords,
                trailing = "›",
                leading = { PageRowGlyph("chat") },
                onClick = { modesOpen = true },
            )
        })
        // Agents and connections rows show only once the space's people are known; a loaded but
        // empty list shows "None yet" with a count of 0.
        if (people != null) {
            add(CardRow("agents") {
                PageRow(
                    title = "Your agents here",
                    subtitle = if (own.isEmpty()) "None yet"
                    else own.joinToString(", ") { SpaceWords.agentName(it) },
                    trailing = "${own.size} ›",
                    leading = { PageRowGlyph("agents") },
                    onClick = { open(ManageSheet.Agents) },
                )
            })
        }
        if (memory != null) {
            add(CardRow("memory") {
                PageRow(
                    title = "Your memory here",
                    subtitle = if (memory.inSpace) "Shared here" else "Not shared here",
                    trailing = "›",
                    leading = { PageRowGlyph("memory") },
                    onClick = { open(ManageSheet.Memory) },
                )
            })
        }
        // Offered only when the space has a linked chat; opens its notifications
        // page on the web.
        if (chatId != null) {
            add(CardRow("notifications") {
                PageRow(
                    title = "Notifications",
                    trailing = "›",
                    leading = { PageRowGlyph("bell") },
                    onClick = { web("/chat/$chatId/notifications") },
                )
            })
        }
        add(CardRow("access") {
            PageRow(
                title = "Access",
                trailing = "›",
                leading = { PageRowGlyph("access") },
                onClick = { openAccess(space) },
            )
        })
        if (people != null) {
            add(CardRow("connections") {
                PageRow(
                    title = "Connections here",
                    subtitle = if (technical.isEmpty()) "None yet"
                    else technical.joinToString(", ") { it.name },
                    trailing = "${technical.size} ›",
                    leading = { PageRowGlyph("relationship") },
                    onClick = { open(ManageSheet.Connections) },
                )
            })
        }
    })
    // The sheet's dismiss callback clears the flag that opened it.
    if (modesOpen) {
        ChatListeningModeSheet(listening) { modesOpen = false }
    }
}
