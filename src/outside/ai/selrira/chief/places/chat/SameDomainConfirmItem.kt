/*
 * Shows a same-domain link asking the user to confirm their email; tapping it sets the chat
 * model's same-domain sheet to Everyone.
 */
package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class SameDomainConfirmItem(private val chat: ChatModel) {

    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        SameDomainLink("Confirm your email to find people here") {
            chat.sameDomainSheet = ChatSameDomainSheet.Everyone
        }
    }
}
