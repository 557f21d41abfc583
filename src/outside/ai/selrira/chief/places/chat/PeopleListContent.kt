/*
 * Renders one row per contact inside a column. Whether the contact already has a conversation
 * decides both the detail text and the trailing label. A tap closes the surrounding surface and
 * asks the chat model to message that contact.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Contact
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.launch

/**
 * Contact rows. The detail line shows organizations (or spaces) only when there is no
 * conversation yet; otherwise it says "You already talk".
 */
private class PeopleListContent(
    private val people: List<Contact>,
    private val close: () -> Unit,
    private val chat: ChatModel,
    private val withChief: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Organizations win over spaces when non-empty. For example, organizations [A, B] with no
        // conversation give "A · B". Any conversationId gives "You already talk". Both lists empty
        // and no conversation leave the detail null.
        people.forEach { c ->
            NewPersonRow(
                name = c.name,
                detail = (c.organizations.takeIf { it.isNotEmpty() } ?: c.spaces)
                    .joinToString(" · ").takeIf { it.isNotEmpty() && c.conversationId == null }
                    ?: ("You already talk".takeIf { c.conversationId != null }),
                trailing = if (c.conversationId != null) "Open ›" else "Message",
                leading = { PersonAvatar(name = c.name, pictureUrl = c.picture, size = Tokens.Size.avatarSmall) },
                onClick = remember(c, close, chat, withChief) {
                    {
                        close()
                        // withChief.value is read at tap time, not at composition, so a toggle
                        // made after the row was drawn still applies to this message.
                        chat.scope.launch { chat.messageSomeone(to = c, injectChief = withChief.value) }
                    }
                },
            )
        }
    }
}
