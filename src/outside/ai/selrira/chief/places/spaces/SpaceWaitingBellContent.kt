/*
 * Shows the attention bell for a thread's waiting messages as a composable function value. Tapping
 * it sets attentionOpen on that thread, the same flag the header's attention chip sets.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatAttentionBell
import ai.selrira.chief.places.chat.ChatThread

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import kotlin.Unit

internal class SpaceWaitingBellContent(
    private val waitingHere: List<MessageKey>,
    private val thread: ChatThread,
) : Function2<Composer, Int, Unit> {
    @Composable
    override operator fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // The body is redrawn unless the low two bits of $changed are 2 and the composer is
        // skipping.
        if (
            (`$changed` and 3) != 2 ||
            !`$composer`.skipping
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    930060108,
                    `$changed`,
                    -1,
                    "ai.selrira.chief.places.spaces.SpaceFrame.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SpaceChat.kt:314)",
                )
            }
            // The tap handler reads thread from this instance, so it marks the thread held when
            // this content was built.
            ChatAttentionBell(
                waitingHere = this.waitingHere,
                onJump = { this.thread.attentionOpen = true },
                `$composer` = `$composer`,
                `$changed` = 0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
