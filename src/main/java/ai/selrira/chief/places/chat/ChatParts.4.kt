package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatVoiceMemo
import ai.selrira.chief.client.places.ThreadVoiceTranscript
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A tinted inline note with an icon matching its [tone] and an optional quiet action button. */
@Composable
internal fun ChatNote(
    words: String, tone: NoteTone = NoteTone.INFO,
    action: String? = null, onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Empty words fail this precondition before any layout runs.
    pre(words.isNotEmpty()) { "A note needs words" }
    val colors = Chief.colors
    val (fg, bg) = when (tone) {
        NoteTone.WARN -> colors.warning to colors.warningSoft
        NoteTone.BAD -> colors.danger to colors.dangerSoft
        NoteTone.INFO -> colors.info to colors.infoSoft
    }
    val s = Tokens.Space
    Row(
        modifier.fillMaxWidth().background(bg, RoundedCornerShape(Tokens.Radius.md))
            .padding(horizontal = s.s3, vertical = s.s2),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(s.s2),
    ) {
        // WARN and BAD share the alert icon, so only the colours tell those two tones apart.
        ChiefIconView(
            if (tone == NoteTone.INFO) ChiefIcon.INFO else ChiefIcon.ALERT, fg,
            Tokens.Size.iconSmall,
        )
        // Weight makes the text take the leftover width, which keeps the action button pinned to
        // the end.
        ChiefText(words, ChiefType.small, colors.text, Modifier.weight(1f))
        // The button needs both a title and a callback. Either one alone shows no button.
        if (action != null && onAction != null) {
            ChiefButton(onAction, ButtonKind.QUIET, true) {
                ButtonText(action)
            }
        }
    }
}

/** A message from someone else: the optional quote, the voice memos, then [content] (a
 * chat-capable artifact). When there are memos or content, the transcript line follows them;
 * the typed text comes last and only when it is not empty. */
@Composable
internal fun ChatOtherMessage(
    text: String, quote: String?,
    voiceMemos: List<ChatVoiceMemo> = emptyList(), onQuote: (() -> Unit)? = null,
    transcript: ThreadVoiceTranscript? = null,
    content: (@Composable () -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (quote != null) ChatQuote(quote, onQuote)
        voiceMemos.forEach { ChatVoiceMemoPlayback(it) }
        content?.invoke()
        // A transcript with no memos and no content is dropped. When shown, it always comes after
        // both, so it reads as belonging to them.
        if (voiceMemos.isNotEmpty() || content != null) transcript?.let { ChatVoiceTranscriptLine(it) }
        // Empty text adds no block, so a memo-only message leaves no blank gap in the column.
        if (text.isNotEmpty()) ChatMarkdown(text, ChiefType.body)
    }
}
