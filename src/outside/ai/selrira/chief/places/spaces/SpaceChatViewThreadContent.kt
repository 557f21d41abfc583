/*
 * Renders one thread page of the space chat as a composable function value. It holds the
 * discussion ref, the models, the opening and the cap callback. On each run it builds the arrival
 * data for the opened thread and passes everything to SpaceThreadView inside a group keyed by the
 * ref.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceBringIn
import ai.selrira.chief.places.chat.ChatModel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * One thread page of the space chat, kept in a movable group keyed by its discussion ref.
 */
internal class SpaceChatViewThreadContent(
    private val ref: SpaceDiscussionRef,
    private val chat: ChatModel,
    private val spaces: SpacesModel,
    private val opening: SpaceThreadOpening,
    private val addCap: () -> Unit,
) : Function2<Composer, Int, Unit> {
    @Composable
    override operator fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // The body runs unless the low two bits of $changed equal 2 while the composer is
        // skipping; in that case skipToGroupEnd keeps the earlier output.
        if (
            (`$changed` and 3) != 2 ||
            !`$composer`.skipping
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -619319491,
                    `$changed`,
                    -1,
                    "ai.selrira.chief.places.spaces.SpaceChatView.<anonymous>.<anonymous> (SpaceChat.kt:151)",
                )
            }
            // Keying the group by ref lets the page's remembered state follow its discussion if
            // pages are reordered; endMovableGroup below must close it.
            `$composer`.startMovableGroup(-2082622154, this.ref)
            // The flags OR each type's $stable value into its own slot at shifts 0, 3, 9 and 12;
            // if all four were 1 the result would be 1 | 8 | 512 | 4096 = 4617.
            SpaceThreadView(
                chatModel = this.chat,
                spaces = this.spaces,
                ref = this.ref,
                opening = this.opening,
                bringIn =
                    spaceArrival(
                        spaces = this.spaces,
                        ref = this.ref,
                        thread = this.opening.thread,
                    ),
                addCap = this.addCap,
                `$composer` = `$composer`,
                `$changed` =
                    ChatModel.`$stable` or
                        (SpacesModel.`$stable` shl 3) or
                        (SpaceThreadOpening.`$stable` shl 9) or
                        (SpaceBringIn.`$stable` shl 12),
            )
            `$composer`.endMovableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
