/*
 * Renders the contribution at a lazy-list index as small secondary text.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadGroupReply
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class GroupContributionItem(private val group: ThreadGroupReply) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside contributions throws, so the item count must match it.
        val contribution = group.contributions[index]
        // Only the contribution whose id equals leadId gets a "Lead · " prefix before name and
        // state.
        ChiefText(
            "${if (contribution.id == group.leadId) "Lead · " else ""}" +
                "${contribution.name} · ${contribution.state}", ChiefType.small, Chief.colors.textSecondary,
        )
    }
}
