/*
 * Shows a modal bottom sheet that lists a conversation's earlier chapters and explains Chief's
 * working-memory state, reading both from a ChatHistory object. ChatHistorySheet starts the first
 * load when history is Idle. On each recomposition it reads history.state, chapters, next and
 * memory, so progress, errors, empty text and the paging button follow whatever load writes into
 * that object. Tapping a chapter passes its first message id to openAround and then closes the
 * sheet through done. WorkingMemory appears only when history carries memory, and it picks one of
 * three messages from the shared flag, the reported flag and the number of observed compactions.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ThreadWorkingMemory
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/**
 * Picks exactly one explanation branch: shared or unreported history, then no compactions, then
 * the compaction count with an expandable list.
 */
@Composable
fun WorkingMemory(history: ChatHistory, memory: ThreadWorkingMemory) {
    val colors = Chief.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.subtle, RoundedCornerShape(Tokens.Radius.lg))
            .padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            ChiefIconView(ChiefIcon.MEMORY, colors.text, Tokens.Size.iconSmall)
            ChiefText("Working memory", ChiefType.ui, colors.text)
        }
        // This branch wins even when compactions exist, so a shared history with three compactions
        // still shows only the privacy note.
        if (history.shared || !memory.reported) {
            ChiefText(
                "Each person's Chief manages its working context privately. This shared history contains the messages " +
                    "everyone here can see.",
                ChiefType.small,
                colors.textSecondary,
            )
        } else if (memory.compactions.isEmpty()) {
            ChiefText(
                "No working-memory compaction has been observed. Earlier provider activity may not have been recorded.",
                ChiefType.small,
                colors.textSecondary,
            )
        } else {
            val count = memory.compactions.size
            // The plural suffix follows the count, so 1 gives "1 observed compaction" and 2 gives
            // "2 observed compactions".
            ChiefText(
                "$count observed compaction${if (count == 1) "" else "s"} condensed Chief's active context. " +
                    "Your transcript is preserved.",
                ChiefType.small,
                colors.text,
            )
            // The per-compaction list stays collapsed until the user expands it, and each
            // compaction is formatted by ChatJsonWords.stamp.
            ChatDisclosure("Show observed compactions") {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        memory.compactions.forEach { value ->
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                                ChiefIconView(ChiefIcon.EXPAND, colors.textSecondary, 12.dp)
                                ChiefText(ChatJsonWords.stamp(value), ChiefType.mono.at(11.5f), colors.textSecondary)
                            }
                        }
                    }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatHistorySheet(history: ChatHistory, api: ChiefApi, openAround: (String) -> Unit, done: () -> Unit) {
    val colors = Chief.colors
    // Click handlers are not suspend contexts, so retry and paging loads are launched in this
    // composition-bound scope.
    val scope = rememberCoroutineScope()
    // Load the first page once per conversation, unless a load already happened.
    LaunchedEffect(history.conversationId) {
        // A Failed or Loaded state is never reloaded here, so after an error the user must press
        // Try again.
        if (history.state is ChatHistory.LoadState.Idle) history.load(api)
    }
    // skipPartiallyExpanded opens the sheet at full height instead of a half-height stop, and a
    // swipe or scrim dismissal calls done just like the Close buttons.
    ModalBottomSheet(onDismissRequest = done, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = colors.bg) {
        // The header, memory block, chapter list and buttons scroll together as one column, so a
        // long chapter list pushes the Close button down rather than pinning it.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(Tokens.Space.s5), 
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ChiefText("Chapters & working memory", ChiefType.heading.at(18f), colors.text,
                    Modifier.weight(1f).semantics { heading() })
                ChiefButton(done, ButtonKind.QUIET, true) { ChiefIconView(ChiefIcon.CLOSE, Chief.colors.textSecondary, Tokens.Size.iconSmall) }
            }
            ChiefText(
                "Original messages remain in this conversation. Open an earlier chapter to read its exact messages, " +
                    "authors and sources.",
                ChiefType.small,
                colors.textSecondary,
            )
            // When history has no memory yet, the working-memory block is left out entirely and
            // the sheet starts at the chapter list.
            history.memory?.let { WorkingMemory(history, it) }
            Eyebrow("Earlier chapters")
            Column {
                history.chapters.forEach { chapter ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.Button) {
                                // Navigation is requested before the sheet is dismissed, so
                                // openAround receives the chapter's first message id while this
                                // sheet is still composed.
                                openAround(chapter.firstMessageId)
                                done()
                            }
                            .padding(vertical = Tokens.Space.s3),
                        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                        verticalAlignment = Alignment.Top,
                    ) {
                        ChiefIconView(ChiefIcon.DOC, colors.textSecondary, Tokens.Size.iconSmall)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            // The row title comes from ChatHistory.range, and the line below it
                            // states how many original messages the chapter covers.
                            ChiefText(ChatHistory.range(chapter), ChiefType.ui, colors.text)
                            ChiefText(
                                "${chapter.messageCount} original message${if (chapter.messageCount == 1) "" else "s"}",
                                ChiefType.small,
                                colors.textSecondary,
                            )
                        }
                        ChiefIconView(ChiefIcon.CHEVRON, colors.textMuted, 12.dp)
                    }
                        // A hairline divider follows every chapter row, including the last one.
                        Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
                    }
            }
                // The status line below the list follows the load state; Idle falls through to the
                // else branch and shows nothing.
                when (val state = history.state) {
                    is ChatHistory.LoadState.Loading -> ChatProgress("Reading original history…")
                    is ChatHistory.LoadState.Failed ->
                        ChatNote(state.words, NoteTone.WARN, "Try again", {
                            // Retry passes true as the second argument when chapters are already
                            // listed, as the Load older history button does, and false when the
                            // list is still empty.
                            scope.launch { history.load(api, history.chapters.isNotEmpty()) }
                        })
                    is ChatHistory.LoadState.Loaded ->
                        if (history.chapters.isEmpty()) {
                            ChiefText("No messages have been recorded yet.", ChiefType.small, colors.textSecondary)
                        }
                    else -> Unit
                }
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.Top) {
                // The button appears only while another page is indicated by next, and it is
                // disabled during Loading so repeated taps cannot start overlapping loads.
                if (history.next != null) ChiefButton({ scope.launch { history.load(api, true) } },
                    ButtonKind.SECONDARY, true, enabled = history.state !is ChatHistory.LoadState.Loading) {
                    ChiefText("Load older history")
                }
                // Close calls the same done callback as dismissing the sheet, so both exits behave
                // identically.
                ChiefButton(done, ButtonKind.QUIET, true) { ChiefText("Close") }
            }
        }
    }
}
