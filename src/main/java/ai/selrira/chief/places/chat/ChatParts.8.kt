package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ChatVoiceMemo
import ai.selrira.chief.client.places.ThreadOperationalAlert
import ai.selrira.chief.client.places.ThreadRunEntry
import ai.selrira.chief.client.places.ThreadRunSummary
import ai.selrira.chief.client.places.ThreadVoiceTranscript
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** A voice message renders as its optional quote and photo count,
 *  one playback row per entry in [memos], an optional
 *  [voiceNoteBody] and transcript line, and then the run entry,
 *  run summary, operational alert or plain markdown text that it
 *  carries. */
@Composable
fun ChatVoiceMessage(
    text: String,
    photoCount: Int = 0,
    memos: List<ChatVoiceMemo> = emptyList(),
    operationalAlert: ThreadOperationalAlert? = null,
    entry: ThreadRunEntry? = null,
    api: ChiefApi? = null,
    summary: ThreadRunSummary? = null,
    runSummaryContent: @Composable () -> Unit = {},
    onSelect: (String) -> Unit = {},
    transcript: ThreadVoiceTranscript? = null,
    voiceNoteBody: (@Composable () -> Unit)? = null,
    quote: String? = null,
    onQuoteClick: (() -> Unit)? = null,
) {
    val c = Chief.colors
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
        horizontalAlignment = Alignment.Start,
    ) {
        quote?.let { ChatQuote(it, onQuoteClick) }
        // A count of zero or less adds no row.
        if (photoCount > 0) ChatPhotoCount(photoCount)
        for (memo in memos) {
            ChatVoiceMemoPlayback(memo)
        }
        // A `voice_note` send carries no persisted memo to play
        // back; its body is supplied by the caller instead.
        voiceNoteBody?.invoke()
        // The transcript line appears only under something playable (a memo row or a
        // caller-supplied body). A transcript with neither is not shown.
        if ((memos.isNotEmpty() || voiceNoteBody != null) && transcript != null) {
            ChatVoiceTranscriptLine(transcript)
        }
        when {
            // Only the first matching branch renders, in the order entry, summary, alert, plain
            // text. An entry hides any summary or alert, and [text] is not passed to it.
            entry != null -> ChatRunEntryMessage(entry, api, onSelect)
            summary != null -> {
                ChatRunSummaryMessage(
                    summary,
                    text,
                    api,
                    onSelect,
                    runSummaryContent,
                )
            }
            operationalAlert != null -> {
                // With no timestamp the stamp is empty and the label stands alone; otherwise " · "
                // and the clock time follow the label.
                val stamp = operationalAlert.at?.let { " \u00b7 ${ChatTimes.clock(it)}" } ?: ""
                ChiefText(
                    "${operationalAlert.label}$stamp",
                    style = ChiefType.small,
                    color = c.textSecondary,
                )
                // An active alert shows its text openly. A settled one shows its summary and folds
                // the full text behind a disclosure.
                if (operationalAlert.active) {
                    ChatMarkdown(text)
                } else {
                    operationalAlert.summary?.let { ChatMarkdown(it) }
                    ChatDisclosure("What happened") {
                        ChatMarkdown(text, ChiefType.body)
                        operationalAlert.summary?.let {
                            ChiefText(
                                it,
                                style = ChiefType.small,
                                color = c.textSecondary,
                            )
                        }
                    }
                }
            }
            else -> {
                ChatMarkdown(text)
            }
        }
    }
}
