/*
 * Lazy-list item that renders OrgHead for one RowOrg, the only value this class holds.
 */
package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal class ChatListPageItem17(
    private val org: ai.selrira.chief.client.places.RowOrg
) {
    @Composable
    @Suppress("ktlint")
    operator fun invoke(item: LazyItemScope) {
        OrgHead(org)

    }
}
