/*
 * Draws the space header as a composable function value: a column with an optional hosted line
 * above an optional switch row. The row holds the chat, memory and board switch, an attention chip
 * for the open thread, a compact hosted chip and the board's own status. Clicks either write into
 * the shared MutableState fields (the choosing-as flag and the current page) or call the board's
 * callbacks. The new values then come back through whoever owns those states.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardInProgress
import ai.selrira.chief.places.chat.ChatAttentionChip
import ai.selrira.chief.places.chat.ChatThread
import ai.selrira.chief.places.chat.chatCompact
import ai.selrira.chief.places.collaboration.SpaceBoardSwitch
import ai.selrira.chief.places.collaboration.SpaceSide
import ai.selrira.chief.theme.Tokens.Space

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlin.Unit

/** The one header row, always: who you are talking to, the consistency mark, your place. */
internal class SpaceHeaderContent(
    private val hosted: String?,
    private val switchRow: Boolean,
    private val choosingAs: MutableState<Boolean>,
    private val board: SpaceFrameBoard?,
    private val page: MutableState<SpacePage>,
    private val seeAll: () -> Unit,
    private val thread: ChatThread?,
    private val onMemory: Boolean,
    private val waitingHere: List<MessageKey>,
    private val inProgress: MutableState<BoardInProgress?>,
) : Function2<Composer, Int, Unit> {
    @Composable
    override operator fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // The body is skipped only when the low two bits of $changed are 2 and the composer is
        // skipping.
        if (
            (`$changed` and 3) != 2 ||
            !`$composer`.skipping
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1374530978,
                    `$changed`,
                    -1,
                    "ai.selrira.chief.places.spaces.SpaceFrame.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SpaceChat.kt:285)",
                )
            }
            // Read once per run; compact decides which hosted form appears and how much bottom
            // padding the switch row gets (s1 when compact, s2 otherwise).
            val compact = chatCompact(`$composer` = `$composer`, `$changed` = 0)
            val hosted = this.hosted
            val switchRow = this.switchRow
            val choosingAs = this.choosingAs
            val board = this.board
            val page = this.page
            val seeAll = this.seeAll
            val thread = this.thread
            val onMemory = this.onMemory
            val waitingHere = this.waitingHere
            val inProgress = this.inProgress
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With a hosted target, exactly one form shows. The full line appears when not
                // compact or when there is no switch row; otherwise the chip appears inside the
                // row. For example, compact with switchRow gives only the chip, and compact
                // without switchRow gives only the line.
                if (hosted != null && (!compact || !switchRow)) {
                    HostedLine(
                        target = hosted,
                        onChoose = { choosingAs.value = true },
                        `$composer` = `$composer`,
                        `$changed` = 0,
                    )
                }
                if (switchRow) {
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = Space.s4, vertical = 0.dp)
                                .padding(bottom = if (compact) Space.s1 else Space.s2),
                        horizontalArrangement = Arrangement.spacedBy(Space.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A present board wins over the page: with board set, the side is BOARD
                        // even when page is MEMORY.
                        val side =
                            when {
                                board != null -> SpaceSide.BOARD
                                page.value == SpacePage.MEMORY -> SpaceSide.MEMORY
                                else -> SpaceSide.CHAT
                            }
                        // onChat sets page to THREAD before calling the board's chat callback, so
                        // the chat side shows the thread page even if memory was open.
                        SpaceBoardSwitch(
                            side = side,
                            inProgress = inProgress.value,
                            onChat = {
                                page.value = SpacePage.THREAD
                                board?.chat?.invoke()
                            },
                            onMemory = {
                                if (board != null) {
                                    // While a board is set the side stays BOARD whatever the page
                                    // is, so memory is handed to the board rather than changing
                                    // page.
                                    board.memory()
                                } else {
                                    page.value = SpacePage.MEMORY
                                }
                            },
                            onBoard = seeAll,
                            `$composer` = `$composer`,
                            `$changed` = 0,
                            `$default` = 32,
                        )
                        // The attention chip is offered only when a thread exists and memory is
                        // not shown; tapping it sets attentionOpen on that thread.
                        if (thread != null && !onMemory) {
                            ChatAttentionChip(
                                waitingHere = waitingHere,
                                modifier = Modifier.weight(1f, fill = false),
                                onJump = { thread.attentionOpen = true },
                                `$composer` = `$composer`,
                                `$changed` = 0,
                                `$default` = 0,
                            )
                        }
                        // This weighted spacer takes the leftover width and pushes the hosted chip
                        // and board status to the end. The chips weighted with fill = false may
                        // use up to their share but need not fill it.
                        Spacer(Modifier.weight(1f))
                        if (hosted != null && compact) {
                            HostedChip(
                                target = hosted,
                                modifier = Modifier.weight(1f, fill = false),
                                onChoose = { choosingAs.value = true },
                                `$composer` = `$composer`,
                                `$changed` = 0,
                                `$default` = 0,
                            )
                        }
                        // The board supplies its own status composable, drawn last in the row;
                        // nothing is drawn here without a board or without a status.
                        board?.status?.invoke(`$composer`, 0)
                    }
                }
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
