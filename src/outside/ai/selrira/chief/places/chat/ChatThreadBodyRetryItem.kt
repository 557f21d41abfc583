/*
 * Lazy-list item under the thread that reports on reply loading. It shows the failure text, or
 * else a waiting or loading message, and offers a Retry link only when there is a failure. The
 * retry callback is kept in the composer and rebuilt only when the chat, thread or root changes,
 * so QuietLink otherwise gets the same callback on every recomposition.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

internal class ChatThreadBodyRetryItem(
    private val failure: String?,
    private val offline: Boolean,
    private val colors: Palette,
    private val chat: ChatModel,
    private val thread: ChatThread,
    private val root: String
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // Skips the whole item when the change flags show that no argument changed and the
        // composer allows skipping.
        if (p3 and 0x11 == 16 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        Column(
            modifier = Modifier.padding(top = GROUP_GAP),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
            horizontalAlignment = Alignment.Start,
        )
        {
            // A failure takes priority over offline: a null failure with offline true gives
            // "Waiting for network", and with offline false gives "Reading replies…".
            val text = failure ?: if (offline) "Waiting for network" else "Reading replies…"
            // Failure text uses the secondary colour, while the status messages use the muted one.
            ChiefText(
                text,
                ChiefType.small.at(13F),
                if (failure != null) colors.textSecondary else colors.textMuted,
                null,
                0,
                null,
                null,
                p2,
                0,
                120,
            )
            // The outer group wraps the conditional, so the composer's slots stay aligned whether
            // or not the Retry link appears.
            p2.startReplaceGroup(598075859)
            if (failure != null) {
                p2.startReplaceGroup(598077564)
                val invalid = p2.changedInstance(chat) or p2.changedInstance(thread) or p2.changed(root)
                var onRetry = p2.rememberedValue()
                // Builds a new callback if any captured input changed or nothing is stored yet;
                // otherwise it reuses the stored one.
                if (invalid || onRetry === Composer.Empty) {
                    // Reloads the replies of the thread root on the chat's scope.
                    val retry: () -> Unit = { chat.scope.launch { thread.readReplies(root) } }
                    onRetry = retry
                    p2.updateRememberedValue(onRetry)
                }
                p2.endReplaceGroup()
                @Suppress("UNCHECKED_CAST")
                QuietLink(
                    "Retry",
                    false,
                    true,
                    onRetry as () -> Unit,
                    p2,
                    390,
                    2,
                )
            }
            p2.endReplaceGroup()
        }
    }
}
