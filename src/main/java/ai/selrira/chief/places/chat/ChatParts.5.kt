package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatStoredFile
import ai.selrira.chief.client.places.ChatVoiceMemo
import ai.selrira.chief.client.places.ThreadVoiceTranscript
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

/**
 * ChatPersonMessage — one person-authored line (sent, pending or failed
 * message). Carries opt-in actions rendered last.
 *
 * [quotedMessage]: non-null renders a quote above the message content;
 * `onQuoteClose` non-null lets the quote be closed.
 *
 * [quietState]: non-null renders `ChatQuietState` beneath the text — `null`
 * renders nothing; it must never be empty. [isPending] dims the whole line.
 * [discardLabel] and [stopRequestLabel] must not be blank.
 */
@Composable
fun ChatPersonMessage(
    text: String,
    quietState: String?,
    photoCount: Int = 0,
    quotedMessage: String? = null,
    onQuoteClose: (() -> Unit)? = null,
    showStatus: Boolean = false,
    showTime: Boolean = false,
    showActions: Boolean = false,
    isPending: Boolean = false,
    onPrimary: (() -> Unit)? = null,
    onSecondary: (() -> Unit)? = null,
    onDiscard: (() -> Unit)? = null,
    onStopRequest: (() -> Unit)? = null,
    voiceMemos: List<ChatVoiceMemo> = emptyList(),
    voiceTranscript: ThreadVoiceTranscript? = null,
    voiceContent: (@Composable () -> Unit)? = null,
    fileCount: Int = 0,
    fileNames: List<String> = emptyList(),
    pendingFiles: List<ChatStoredFile> = emptyList(),
    discardLabel: String = "Discard",
    stopRequestLabel: String = "Stop send",
) {
    // Null already means "no quiet state", so an empty string is rejected rather than drawn as a
    // blank line.
    pre(quietState == null || quietState.isNotEmpty(), { "treatment admits no quiet state" })
    pre(discardLabel.isNotBlank() && stopRequestLabel.isNotBlank(), { "full action labels" })
    val c = Chief.colors
    Column(
        modifier = Modifier.fillMaxWidth().alpha(if (isPending) 0.75f else 1f),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
        horizontalAlignment = Alignment.Start,
    ) {
        // Render order is quote, photos, files, voice, text, quiet state, then actions last.
        if (quotedMessage != null) {
            ChatQuote(
                text = quotedMessage,
                onClick = onQuoteClose,
            )
        }
        if (photoCount > 0) {
            ChatPhotoCount(photoCount)
        }
        // The bare count is a fallback for when no filenames are given; otherwise the names or
        // cards below already show the files.
        if (fileCount > 0 && fileNames.isEmpty()) {
            ChatPhotoCount(fileCount, noun = "file")
        }
        // Stored files render as cards when they pair one to one with the
        // filenames; otherwise the filenames lead in firm body text so the
        // eye reads "resume.pdf" before any paired text.
        if (pendingFiles.size == fileNames.size) {
            // Equal sizes are the only pairing check; the names themselves are never compared.
            // When both lists are empty this branch runs and draws nothing.
            pendingFiles.forEach { ChatPendingFile(it) }
        } else {
            fileNames.forEach {
                ChiefText(
                    text = it,
                    type = ChiefType.Body,
                    color = c.text,
                )
            }
        }
        voiceMemos.forEach { ChatVoiceMemoPlayback(it) }
        voiceContent?.invoke()
        // A transcript is drawn only under voice content, so a transcript with no memo and no
        // voiceContent renders nothing.
        if ((voiceMemos.isNotEmpty() || voiceContent != null) && voiceTranscript != null) {
            ChatVoiceTranscriptLine(voiceTranscript)
        }
        // Empty text is skipped so a message that carries only attachments gets no blank markdown
        // block.
        if (text.isNotEmpty()) {
            ChatMarkdown(text = text, style = ChiefType.Body)
        }
        if (quietState != null) {
            ChatQuietState(
                quietState,
                showActions,
                isPending,
                showStatus,
                showTime,
            )
        }
        // The row is laid out whenever showActions is set, even if neither onPrimary nor
        // onSecondary is given.
        if (showActions || onDiscard != null || onStopRequest != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                verticalAlignment = Alignment.Top,
            ) {
                if (showActions && onPrimary != null) {
                    ChiefButton(onClick = onPrimary, kind = ButtonKind.SECONDARY, true) {
                        ChiefIconView(ChiefIcon.CHECK_CIRCLE, Chief.colors.text, 16.dp)
                        Spacer(Modifier.width(6.dp))
                        ChiefText("Mark Needed", ChiefType.Body)
                    }
                }
                // Skip depends only on onSecondary, while Mark Needed needs both showActions and
                // onPrimary.
                if (onSecondary != null) {
                    ChiefButton(onClick = onSecondary, kind = ButtonKind.QUIET, true) {
                        ChiefIconView(ChiefIcon.X, Chief.colors.text, 16.dp)
                        Spacer(Modifier.width(6.dp))
                        ChiefText("Skip", ChiefType.Body)
                    }
                }
                if (onDiscard != null) {
                    ChiefButton(onClick = onDiscard, kind = ButtonKind.QUIET, true) {
                        // A pending line always says "Discard", whatever discardLabel holds; the
                        // custom label only applies once the message is no longer pending.
                        ChiefText(if (isPending) "Discard" else discardLabel, ChiefType.Body)
                    }
                }
                if (onStopRequest != null) {
                    ChiefButton(onClick = onStopRequest, kind = ButtonKind.QUIET, true) {
                        ChiefText(stopRequestLabel, ChiefType.Body)
                    }
                }
            }
        }
    }
}

/** A file staged in a message still on its way: its name and size, as the sent card will show. */
@Composable
private fun ChatPendingFile(file: ChatStoredFile) {
    val c = Chief.colors
    Row(
        Modifier.fillMaxWidth()
            .border(Tokens.Border.hairline, c.line, androidx.compose.foundation.shape.RoundedCornerShape(Tokens.Radius.md))
            .padding(Tokens.Space.S2),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChiefIconView(ChiefIcon.DOC, c.textSecondary, 16.dp)
        ChiefText(file.name, ChiefType.ui, c.text, Modifier.weight(1f), maxLines = 1)
        ChiefText(fileSize(file.sizeBytes), ChiefType.small, c.textSecondary)
    }
}
