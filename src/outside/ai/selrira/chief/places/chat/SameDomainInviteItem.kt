/*
 * Shows an "Invite people" link with a plus icon among the same-domain entries.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.places.firstsession.FirstSessionSheet
import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class SameDomainInviteItem(private val chat: ChatModel) {

    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        // The click changes the first-session sheet on the chat model to INVITE and leaves the
        // same-domain sheet as it is.
        val onInviteClick: () -> Unit = { chat.firstSession.sheet = FirstSessionSheet.INVITE }
        SameDomainLink("Invite people", icon = ChiefIcon.PLUS, onClick = onInviteClick)
    }
}
