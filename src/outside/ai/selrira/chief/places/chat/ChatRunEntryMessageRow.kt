/*
 * Emits the run's action items into the caller's FlowRow, each only when its condition holds. An
 * open run adds a stop button, which hands the shared acting, notice and reads states to stopRun,
 * plus a caption. The quiet button always sends runPage to openLink. The More button only sets the
 * menu flag to true, and appears when the run holds a board item and a row menu is given.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRunDetail
import ai.selrira.chief.client.places.RunBoardItem
import ai.selrira.chief.client.places.ThreadRunEntry
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription

import kotlinx.coroutines.CoroutineScope

/** The row of run actions inside the FlowRow. The "Open in ChatGPT" line shows only when the run
 *  has an open link, so the link is optional. */
internal class ChatRunEntryMessageRow(

    private val shown: AgentRunDetail,

    private val open: Boolean,

    private val api: ChiefApi,

    private val acting: MutableState<Boolean>,

    private val scope: CoroutineScope,

    private val entry: ThreadRunEntry,

    private val stopKey: String,

    private val notice: MutableState<String?>,

    private val reads: MutableIntState,

    private val colors: Palette,

    private val openLink: (String) -> Unit,

    private val runPage: String,

    private val held: RunBoardItem?,

    private val rowMenu: List<BoardRowAction>?,

    private val menu: MutableState<Boolean>,

    private val machine: String?,

    ) {

    @Composable
    operator fun invoke(flowRow: FlowRowScope) {

        // An open link whose url is null counts as absent, so takeIf turns it into null.
        val runOpen = shown.open?.takeIf { it.url != null }
        if (runOpen != null) {
            // The run's own machine wins over the constructor's; machine "m1" gives "Open in
            // ChatGPT on m1", and if both are null there is no suffix.
            ChiefText(
                words = "Open in ChatGPT" +
                    (runOpen.machine ?: machine)?.let { " on $it" }.orEmpty(),
                style = ChiefType.small,
                color = colors.textSecondary,
            )
        }
        if (open) {
            // Disabled while acting holds true, so the stop button cannot be tapped again during
            // that time.
            ChiefButton(
                { stopRun(api, scope, acting, entry, stopKey, notice, reads) },
                ButtonKind.SECONDARY,
                true,
                enabled = !acting.value,
            ) {
                with(ChatRunEntryStopContent(colors)) { Content() }
            }
            ChiefText(
                words = "Stops now: nothing more goes out.",
                style = ChiefType.small,
                color = colors.textMuted,
            )
        }
        val kind = ButtonKind.QUIET
        ChiefButton(
            { openLink(runPage) },
            kind,
            true,
            content = ChatRunEntryComposableSingletons.lambda2,
        )
        // Both must be non-null; an empty rowMenu list still shows the button.
        if (held != null && rowMenu != null) {
            ChiefButton(
                { menu.value = true },
                kind,
                true,
                modifier = Modifier.semantics {
                    // Screen readers hear the item number, so item 42 reads "More for #42".
                    contentDescription = "More for #${held.item.number}"
                },
            ) {
                with(ChatRunEntryMoreContent(colors)) { Content() }
            }
        }
    }
}
