/*
 * Renders a run entry message body: an optional watchers line, a flowing row of run chips, then
 * the latest notice. Most constructor values just pass through to ChatRunEntryMessageRow, which
 * gets the shared acting, notice, reads and menu states. The notice is read after the row, so text
 * its actions leave there shows beneath the chips.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRunDetail
import ai.selrira.chief.client.places.RunBoardItem
import ai.selrira.chief.client.places.RunLog
import ai.selrira.chief.client.places.ThreadRunEntry
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Values reach the row positionally in a different order, so keep that call in step with both
 * constructors.
 */
internal class ChatRunEntryMessageBody(

    private val open: Boolean,

    private val log: RunLog,

    private val colors: Palette,

    private val shown: AgentRunDetail,

    private val api: ChiefApi,

    private val acting: MutableState<Boolean>,

    private val scope: CoroutineScope,

    private val entry: ThreadRunEntry,

    private val stopKey: String,

    private val notice: MutableState<String?>,

    private val reads: MutableIntState,

    private val openLink: (String) -> Unit,

    private val runPage: String,

    private val held: RunBoardItem?,

    private val rowMenu: List<BoardRowAction>?,

    private val menu: MutableState<Boolean>,

    private val machine: String?,

    ) {

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke() {

        // Watchers show only for an open run; a closed run hides them even when the log has some.
        if (open) {
            val watchers = log.watchers
            if (watchers != null) {
                ChiefText(
                    words = watchers,
                    style = ChiefType.small,
                    color = colors.textMuted,
                )
            }
        }

        // The drill-down chips.

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalArrangement = Arrangement.Center,
        ) {
            // The row is built, then invoked with this FlowRowScope, so its items become children
            // of this FlowRow.
            ChatRunEntryMessageRow(
                shown, open, api, acting, scope, entry, stopKey, notice, reads, colors, openLink, runPage, held, rowMenu, menu, machine,
            )(this)
        }

        // The latest notice, if any.

        val shownNotice = notice.value
        // Reading notice.value here subscribes this composable to it, so a new notice recomposes
        // and shows; null shows nothing.
        if (shownNotice != null) {
            ChiefText(
                words = shownNotice,
                style = ChiefType.small,
                color = colors.textSecondary,
            )
        }
    }
}
