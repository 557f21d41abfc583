/*
 * Lazy-list item that shows the replies divider with the reply count, and shows nothing when the
 * count is zero or negative.
 */
package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

internal class ChatThreadBodyRepliesItem(
    private val count: Int
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        if (p3 and 0x11 == 16 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (count > 0) RepliesDivider(count, p2, 0)
    }
}
