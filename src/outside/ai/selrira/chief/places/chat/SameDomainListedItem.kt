/*
 * Shows an "All people at <domain>" link for a listed same-domain section, with the domain read
 * from that section.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.SameDomainSection
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class SameDomainListedItem(
    private val section: SameDomainSection,
    private val chat: ChatModel,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        // Precondition: the section must be the Listed variant, because any other variant makes
        // this cast throw ClassCastException.
        val listed = section as SameDomainSection.Listed
        val domain = listed.domain
        // Open the sheet listing everyone at the domain.
        SameDomainLink("All people at $domain") { chat.sameDomainSheet = ChatSameDomainSheet.Everyone }
    }
}
