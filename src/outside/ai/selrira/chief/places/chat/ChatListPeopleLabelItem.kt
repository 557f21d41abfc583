package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.SameDomainSection
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The label above the people who share the user's domain.
 */
internal class ChatListPeopleLabelItem(
    private val section: SameDomainSection,
) {
    /**
     * The cast throws unless section is SameDomainSection.Listed, so add this row only then.
     */
    @Composable
    fun LazyItemScope.Content() = GroupLabel("People at " + (section as SameDomainSection.Listed).domain)
}
