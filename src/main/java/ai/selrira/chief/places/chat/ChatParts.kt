package ai.selrira.chief.places.chat

import androidx.compose.ui.semantics.contentDescription
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Family
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.TypeStyle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ai.selrira.chief.places.spaces.GuestWords
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.StatePill
import java.time.Instant
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens.Border
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import ai.selrira.chief.client.places.ChatVoiceMemo
import ai.selrira.chief.client.places.ThreadVoiceTranscript
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import androidx.compose.foundation.shape.RoundedCornerShape
import ai.selrira.chief.client.places.ChatStoredFile
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.border
import androidx.compose.ui.draw.alpha
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ThreadRunSummary
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.agents.FiledRows
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ai.selrira.chief.client.places.ThreadOperationalAlert
import ai.selrira.chief.client.places.ThreadRunEntry
import ai.selrira.chief.client.places.ThreadMessageReceiptInfo
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.clearAndSetSemantics
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.PersonAvatar
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.Dp
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import ai.selrira.chief.diagnostics.HeroPerf
import kotlinx.coroutines.delay

// One row of the conversation: a leading face column, then a column holding the optional `words`
// above the `content`.
//
// The face column's width comes from `Drawing.pre`, kept within `24..40.dp`. The face itself is only
// drawn when `words` is given; without words, `contentDescription` (if any) labels the content.
@Composable
internal fun ChatRow(
    face: @Composable () -> Unit,
    words: (@Composable () -> Unit)?,
    contentDescription: String? = null,
    content: @Composable () -> Unit,
) {
    // The default CHAT_FACE of 32.dp already lies inside the 24..40.dp range.
    val faceSize = Drawing.pre(CHAT_FACE, 24.dp..40.dp) { "a chat face is 24 to 40 dp" }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(CHAT_GAP),
        verticalAlignment = Alignment.Top,
    ) {
        // This column keeps its width even when no face is drawn, so rows without words still line
        // up with rows that have one.
        Box(Modifier.width(faceSize), contentAlignment = Alignment.TopStart) {
            if (words != null) {
                // Unbounded wrapping lets the face keep its own width and spill past a narrower
                // column instead of being squeezed.
                Box(
                    Modifier.wrapContentWidth(Alignment.Start, unbounded = true),
                    contentAlignment = Alignment.TopStart,
                ) { face() }
            }
        }
        // The weight gives this column all the width left after the face column and the gap.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (words != null) words()
            // Words take precedence, so contentDescription is ignored whenever words are given.
            val contentModifier = when {
                // This top gap matches the S1 spacing between content items.
                words != null -> Modifier.padding(top = Tokens.Space.S1)
                contentDescription != null -> Modifier.semantics {
                    this.contentDescription = contentDescription
                }
                else -> Modifier
            }
            Column(
                contentModifier,
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.S1),
                horizontalAlignment = Alignment.Start,
            ) { content() }
        }
    }
}

// Header of a chat message: the speaker's avatar, name, tag, time, machine and meta,
// with an optional caption below.
@Composable
fun ChatSpeakerHeader(
    speaker: ChatSpeaker,
    instant: Instant?,
    meta: String?,
    showAvatar: Boolean = true,
) {
    val c = Chief.colors
    val name = speakerName(speaker)
    // Unverified guests get a caption; guest agents name whose guest they are.
    val unverified = (speaker as? ChatSpeaker.Other)?.takeIf { it.guest }
    val guestnessLaw = when {
        unverified != null -> "Guest \u00b7 name not verified"
        speaker is ChatSpeaker.Agent && speaker.guestOf != null -> GuestWords.agentMark(speaker.guestOf)
        else -> null
    }
    Column(verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.Start) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Me shows no avatar. Chief uses the signed-in account's face, or the plain halo mark
            // when there is no account or face.
            if (showAvatar) when (speaker) {
                is ChatSpeaker.Chief ->
                    LocalShellAccount.current?.person?.face?.let { ChatAvatars(it, AgentMark.Halo) }
                        ?: HaloMark(size = 18.dp)
                is ChatSpeaker.Agent -> ChatAvatars(speaker.owner, speaker.mark)
                is ChatSpeaker.Other -> ChatAvatars(speaker.person, null)
                is ChatSpeaker.Me -> {}
            }
            // Weight with fill = false lets this row shrink inside the outer row so the avatar
            // keeps its size, without stretching the row when its content is short.
            Row(
                modifier = Modifier.weight(1f, fill = false),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This is the only weighted child, so the tag, time, machine pill and meta are
                // measured first and a long name is the one cut to a single line.
                ChiefText(
                    name,
                    style = ChiefType.uiStrong.at(14f),
                    color = c.text,
                    maxLines = 1,
                    modifier = Modifier
                        .alignByBaseline()
                        .weight(weight = 1f, fill = false),
                )
                // Agents are tagged with their owner unless they are mine; Chief gets a bare tag.
                when (speaker) {
                    is ChatSpeaker.Agent ->
                        ChatAgentTag(
                            if (speaker.mine) null else agentOwnerLabel(speaker.owner.name),
                            Modifier.alignByBaseline(),
                        )
                    is ChatSpeaker.Chief -> ChatAgentTag(null, Modifier.alignByBaseline())
                    else -> {}
                }
                // With no instant the time is left out and the next items move up beside the name.
                if (instant != null) {
                    ChiefText(
                        ChatTimes.clock(instant),
                        style = ChiefType.small.at(12f).tabular(),
                        color = c.textMuted,
                        maxLines = 1,
                        modifier = Modifier.alignByBaseline(),
                    )
                }
                val machine = (speaker as? ChatSpeaker.Chief)?.machine
                    ?: (speaker as? ChatSpeaker.Agent)?.machine
                // A blank machine is hidden, but meta is hidden only when empty, so whitespace
                // meta still takes a slot.
                if (!machine.isNullOrBlank()) {
                    // The Box carries the baseline alignment so the pill lines up with the name
                    // and time.
                    Box(modifier = Modifier.alignByBaseline()) { StatePill(machine, PillTone.PLAIN) }
                }
                if (!meta.isNullOrEmpty()) {
                    ChiefText(
                        meta,
                        style = ChiefType.small.at(12f),
                        color = c.textMuted,
                        maxLines = 1,
                        modifier = Modifier.alignByBaseline(),
                    )
                }
            }
        }
        // Caption below the name row.
        guestnessLaw?.let { caption ->
            ChiefText(
                caption,
                style = ChiefType.small.at(12f),
                color = c.textSecondary,
            )
        }
    }
}

// This file holds part of the ChatParts top-level functions: the status line that shows
// the words of a chat and an optional link, and the divider that separates chat days.
@Composable
fun ChatStatusLine(words: String, url: String? = null) {
    // Callers must pass non-empty words; the check runs before any layout.
    pre(words.isNotEmpty()) { "a status line has words" }
    val context = LocalContext.current
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            HaloMark(16.dp)
            ChiefText(words, ChiefType.small, Chief.colors.textSecondary)
        }
        if (url != null) {
            // Keyed on context and url, so the click lambda keeps the same identity across
            // recompositions and is rebuilt only when one of them changes.
            val onLink = remember(context, url) { { openInBrowser(context, url) } }
            Box(
                modifier = Modifier.heightIn(min = TOUCH)
                    .clickable(onClickLabel = "Opens in the browser", role = Role.Button, onClick = onLink),
                contentAlignment = Alignment.CenterStart,
            ) {
                ChiefText("See what it asks to run", ChiefType.small, Chief.colors.accentText)
            }
        }
    }
}

// --- Day divider ---------------------------------------------------------------------
@Composable
fun ChatDayDivider(day: String) {
    val c = Chief.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
        // Both hairlines take weight 1f, so they share the spare width equally and the day label
        // stays centred.
        Box(Modifier.weight(1f).height(Border.hairline).background(c.line))
        Eyebrow(day)
        Box(Modifier.weight(1f).height(Border.hairline).background(c.line))
    }
}

/** Opens [url] in the browser; a link no app can open does nothing. */
private fun openInBrowser(context: android.content.Context, url: String) {
    try {
        context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)))
    } catch (e: android.content.ActivityNotFoundException) {
        // Nothing can open it; the line stays as it is.
    }
}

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

/**
 * ChatPersonMessage — one person-authored line (sent, pending or failed
 * message). Carries opt-in actions rendered last.
 *
 * [quotedMessage]: non-null renders a quote above the message content;
 * `onQuoteTap` non-null opens the quoted message on a tap.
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
    onQuoteTap: (() -> Unit)? = null,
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
                onClick = onQuoteTap,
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

/** A paperclip icon followed by "1 photo" / "N photos" (or the given noun). */
@Composable
fun ChatPhotoCount(count: Int, noun: String = "photo") {
    // Zero or negative counts fail this precondition instead of rendering "0 photos".
    pre(count > 0) { "count must be positive" }
    val colors = Chief.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        ChiefIconView(ChiefIcon.PAPERCLIP, colors.textSecondary, Tokens.Size.iconSmall)
        // The plural just appends "s" to the noun, so 3 gives "3 photos".
        ChiefText(if (count == 1) "1 $noun" else "$count ${noun}s", ChiefType.small, colors.textSecondary)
    }
}

/**
 * An inline progress row: a small spinner followed by the given words.
 */
@Composable
fun ChatProgress(words: String, modifier: Modifier = Modifier) {
    val colors = Chief.colors
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = colors.textMuted,
            strokeWidth = 2.dp,
        )
        ChiefText(words, ChiefType.small, colors.textSecondary)
    }
}

/** The quiet-state row: one status icon and a word-status string. */
@Composable
fun ChatQuietState(words: String, isDanger: Boolean, isPending: Boolean, isRead: Boolean, isDelivered: Boolean) {
    val colors = Chief.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        // Pending outranks danger, and danger outranks read or delivered, so a pending message
        // always shows the clock whatever its other flags.
        val icon = when {
            isPending -> ChiefIcon.CLOCK
            isDanger -> ChiefIcon.ALERT
            isRead || isDelivered -> ChiefIcon.CHECKS
            else -> ChiefIcon.CHECK
        }
        // Colour checks read before danger, unlike the icon, so a read message with danger set
        // shows the alert icon in the read colour.
        val iconColor = when {
            isRead -> colors.read
            isDanger -> colors.danger
            else -> colors.textMuted
        }
        ChiefIconView(icon, iconColor, 14.dp)
        // Text takes the danger colour whenever isDanger is set, even when the icon colour is the
        // read colour.
        ChiefText(words, ChiefType.small.at(12f), if (isDanger) colors.danger else colors.textMuted, maxLines = 2)
    }
}

/** The quote bar above a reply. Tapping it, when [onClick] is given, shows the message this answers. */
@Composable
fun ChatQuote(text: String, onClick: (() -> Unit)? = null) {
    val chief = Chief.colors
    // Without onClick the row gets no click handling or extra semantics.
    val tap = onClick?.let {
        Modifier
            .clickable(
                onClickLabel = "Shows the message this answers.",
                role = Role.Button,
                onClick = { onClick() },
            )
            .semantics { contentDescription = "Reply to, \"$text\"." }
    } ?: Modifier
    // A two dp rule at the start of the line.
    Row(modifier = Modifier.height(IntrinsicSize.Min).then(tap)) {
        Box(
            modifier = Modifier
                .width(2.dp)
                .fillMaxHeight()
                .background(chief.lineStrong),
        )
        ChiefText(
            text = text,
            style = ChiefType.small,
            color = chief.textSecondary,
            maxLines = 1,
            modifier = Modifier.padding(start = Tokens.Space.s2),
        )
    }
}

/**
 * The summary message of an agent run: the run's summary (or [text] when it
 * has none), the run's [cards], and, when the run filed anything, a
 * disclosure listing what it filed with a button that opens the run.
 */
@Composable
fun ChatRunSummaryMessage(
    summary: ThreadRunSummary,
    text: String,
    api: ChiefApi?,
    openLink: (String) -> Unit,
    cards: @Composable () -> Unit,
) {
    val chief = Chief.colors
    // Keyed on the run id, so a different run starts again from null, which shows the reading
    // text.
    val filedState = remember(summary.cycleId) { mutableStateOf<FiledRead>(FiledRead.Reading) }
    var filed by filedState
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        // The run's own summary wins, and text is used only when it is null.
        ChatMarkdown(text = summary.summary ?: text)
        cards()
        // The disclosure, its read and the button appear only for a positive filed count.
        if (summary.filedCount > 0) {
            ChatDisclosure(title = summary.filedTitle) {
                // Reads the run's filed rows once per run and client.
                LaunchedEffect(summary.cycleId, api) { loadChatRunSummaryFiled(api, filedState, summary) }
                // The else branch covers the null start, before the read has finished.
                when (val read = filed) {
                    is FiledRead.Got ->
                        if (read.rows.isEmpty()) {
                            ChiefText(
                                text = "Nothing filed is listed for this run.",
                                style = ChiefType.small,
                                color = chief.textSecondary,
                            )
                        } else {
                            FiledRows(
                                cycleId = summary.cycleId,
                                rows = read.rows,
                                api = api,
                                onAnswered = { index ->
                                    // Marks the answered row in the list read here.
                                    filed = FiledRead.Got(
                                        read.rows.map {
                                            // This matches on each row's own index field, not its
                                            // list position, and rebuilds from the rows captured
                                            // here, so only that row's answered flag changes.
                                            if (it.index == index) it.copy(answered = true)
                                            else it
                                        },
                                    )
                                },
                            )
                        }
                    is FiledRead.Failed -> ChiefText(
                        text = "Chief couldn't read this run just now.",
                        style = ChiefType.small,
                        color = chief.textSecondary,
                    )
                    else -> ChiefText(
                        text = "Reading this run\u2026",
                        style = ChiefType.small,
                        color = chief.textSecondary,
                    )
                }
                ChiefButton(
                    onClick = { openLink("chief://agents/runs/${summary.cycleId}") },
                    kind = ButtonKind.QUIET,
                    fullWidth = true,
                ) {
                    ChiefText(text = "View run", style = ChiefType.small)
                }
            }
        }
    }
}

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

val AGENT_TAG = TypeStyle("agentTag", Family.SANS, 10f, 12f, 600, 0.06f, true)

fun agentTagMessage(): String = "ChatAgentTag requires a non-null label or explicit unknown label"

fun agentTagSemantics(
    s: String,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = s
}

fun personStateMessage(): String = "a state says something"

fun personButtonsMessage(): String = "the discard and stop buttons say something"

@Composable
fun ChatReceiptInfoDialog(
    info: ThreadMessageReceiptInfo,
    close: () -> Unit,
) {
    val colors = Chief.colors
    // Tapping outside the dialog and pressing Close both call close. The body is capped at 480dp
    // and scrolls, so a long recipient list cannot push the Close button off screen.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { ChiefText("Close", ChiefType.uiStrong, colors.text) } },
        title = { ChiefText("Message details", ChiefType.subheading, colors.text) },
        text = {
            Column(
                modifier =
                    Modifier
                        .heightIn(max = 480.dp)
                        .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(space = Tokens.Space.s3),
                horizontalAlignment = Alignment.Start,
            ) {
                info.recipients.forEach { recipient ->
                    ChiefText(recipient.name, ChiefType.uiStrong, colors.text)
                    recipient.lines.forEach { line -> ChiefText(line, ChiefType.small, colors.text) }
                }
                info.coverageNote?.let { note -> ChiefText(note, ChiefType.small, colors.textSecondary) }
                // The timestamp is formatted in the device's default time zone, with a medium date
                // and short time in the device locale. It is computed even when the diagnostic
                // line below is not shown.
                val observedAt =
                    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                        .format(info.observedAt.atZone(ZoneId.systemDefault()))
                if (info.hasDiagnosticObservation) {
                    ChiefText(
                        "Chief diagnostics observed $observedAt. A pickup does not confirm that Chief is still working.",
                        ChiefType.small,
                        colors.textSecondary,
                    )
                }
            }
        },
        containerColor = colors.surface,
    )
}

/** The owner an agent tag names: the owner's name, or "someone" when it is not known. */
fun agentOwnerLabel(owner: String?): String = owner?.trim()?.takeIf { it.isNotEmpty() } ?: "someone"

@Composable
fun ChatAgentTag(
    label: String?,
    modifier: Modifier = Modifier,
) {
    // A null label means the user's own agent; a blank one is rejected.
    pre(label == null || label.isNotBlank(), ::agentTagMessage)
    val colors = Chief.colors
    val shape = RoundedCornerShape(4.dp)
    // A null label is announced as "Your agent". Any other label is announced as "Agent of
    // <label>", which the check above keeps non-blank.
    val description = if (label == null) "Your agent" else "Agent of $label"
    ChiefText(
        "Agent",
        AGENT_TAG,
        colors.textMuted,
        modifier.clearAndSetSemantics { agentTagSemantics(description, this) }
            .background(colors.subtle, shape)
            .border(Tokens.Border.hairline, colors.line, shape)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        1,
    )
}

@Composable
fun ChatAvatars(
    person: FacePerson,
    mark: AgentMark?,
    size: Dp = Tokens.Size.avatarSmall,
    background: Color = Chief.colors.bg,
) {
    // Without an agent mark this shows the plain person avatar. With a mark it draws the agent
    // face, which is the only branch that uses background.
    if (mark == null) {
        PersonAvatar(person.name, person.picture, person.isYou, size, address = person.address)
    } else {
        AgentFace(mark, person, size, background)
    }
}

fun setPatientValue(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

fun setReadState(
    state: MutableState<FiledRead>,
    read: FiledRead,
) {
    state.value = read
}

fun quoteSemantics(
    s: String,
    semantics: SemanticsPropertyReceiver,
) {
    // Screen readers hear the quoted text prefixed with "Replying to".
    semantics.contentDescription = "Replying to $s"
}

fun invokeQuoteAction(function: () -> Unit) = function()

// The size of a speaker's face beside a message.
val CHAT_FACE = 32.dp

// The gap between a speaker's face and their message.
val CHAT_GAP = 10.dp

// Where words under a message start: past the face and its gap.
val CHAT_WORDS_INSET = CHAT_FACE + CHAT_GAP

// A dialog with a message's details: who sent it, when, where it was answered,
// and its receipt when there is one.
@Composable
fun ChatPlainDetailsDialog(
    from: String,
    at: Instant?,
    machine: String?,
    close: () -> Unit,
    receipt: String? = null,
) {
    // The sender must not be blank; this is checked before the dialog is built, so every dialog
    // has a "From" line with a name.
    pre(from.isNotBlank()) { "who said it" }
    val colors = Chief.colors
    // Tapping outside the dialog and pressing Done both call close, so the two ways out behave the
    // same.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { ChiefText("Done", style = ChiefType.body, color = colors.text) } },
        title = { ChiefText("Message details", style = ChiefType.subheading, color = colors.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2)) {
                ChiefText("From: $from", style = ChiefType.small, color = colors.text)
                // A missing time or machine drops its line rather than showing a placeholder, so
                // the dialog may hold only the sender.
                if (at != null) {
                    ChiefText("Sent: ${ChatJsonWords.full(at)}", style = ChiefType.small, color = colors.text)
                }
                if (machine != null) {
                    ChiefText("Answered on $machine", style = ChiefType.small, color = colors.text)
                }
                // The receipt, shown only when it has text.
                receipt?.takeIf(String::isNotBlank)?.let { chain ->
                    ChiefText(chain, style = ChiefType.small, color = colors.textSecondary)
                }
            }
        },
        containerColor = colors.surface,
    )
}

// The face shown beside a message: your avatar, the Chief's halo, an agent's
// mark, or another person's avatar.
@Composable
fun ChatSpeakerFace(speaker: ChatSpeaker, me: FacePerson) {
    // The Chief's halo is drawn with your own face details as its owner, as an agent's is with its
    // owner. Only your avatar gets an address; another person's avatar is drawn without one.
    when (speaker) {
        is ChatSpeaker.Me -> PersonAvatar(
            name = me.name,
            picture = me.picture,
            isYou = true,
            size = CHAT_FACE,
            address = me.address,
        )

        is ChatSpeaker.Chief -> AgentFace(AgentMark.Halo, me, CHAT_FACE, Chief.colors.bg)

        is ChatSpeaker.Agent -> AgentFace(speaker.mark, speaker.owner, CHAT_FACE, Chief.colors.bg)

        is ChatSpeaker.Other -> PersonAvatar(
            name = speaker.person.name,
            picture = speaker.person.picture,
            isYou = false,
            size = CHAT_FACE,
        )
    }
}

// The display name for a message's speaker.
fun speakerName(speaker: ChatSpeaker): String =
    when (speaker) {
        is ChatSpeaker.Me -> "You"
        is ChatSpeaker.Chief -> "Your Chief"
        is ChatSpeaker.Agent -> speaker.label
        is ChatSpeaker.Other -> speaker.name
    }

// Patient placeholder: hides its content until a short delay has passed, then reports the mark.
@Composable
fun ChatPatient(mark: String, content: @Composable () -> Unit) {
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(1_000)
        shown = true
        // Marked once shown flips, before the content's first composition.
        HeroPerf.mark(mark)
    }
    // Until then the content is not composed at all, so none of its effects run.
    if (shown) content()
}
