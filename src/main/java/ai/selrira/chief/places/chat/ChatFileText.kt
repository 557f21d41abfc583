/*
 * Shows a chat attachment as an inline, collapsible text preview and as a full-screen reader.
 * ChatFileTextPreview loads the text either at once or after its button is tapped. The load runs
 * retainedText under the shared two-permit previewSlots, and the result is cached in
 * thread.fileTexts by attachment id. ChatFileTextBody renders the body clipped to a fixed number
 * of lines and reports whether content was cut, which decides whether "Show all" appears.
 * textPreview accepts only strict UTF-8 of at most 262144 bytes and returns null for anything that
 * looks binary.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Dialog
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.onSizeChanged
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonElement
import kotlinx.coroutines.withContext

@Composable
private fun ChatFileTextBody(
    text: String,
    markdown: Boolean,
    clip: Boolean,
    onOverflow: (Boolean) -> Unit,
) {
    // This line count drives both modes: it is maxLines for plain text, and multiplied by the
    // small line height it is the height cap for markdown, so both collapse to the same number of
    // lines.
    val lines = Drawing.pre(12, 1..40) { "a collapsed preview shows a few lines" }
    val colors = Chief.colors
    // Plain text reports overflow from its own layout, and only while clipped, so an expanded body
    // leaves the last reported value in place.
    if (!markdown) {
        Text(
            text = text,
            style = ChiefType.mono.text,
            color = colors.text,
            maxLines = if (clip) lines else Int.MAX_VALUE,
            overflow = TextOverflow.Clip,
            onTextLayout = { result -> if (clip) onOverflow(result.hasVisualOverflow) },
        )
    } else {
        val density = LocalDensity.current
        // This is the markdown cap in pixels, so it can be compared with onSizeChanged sizes; for
        // example, a line of 20 times 12 lines gives 240 dp, converted at the current density.
        val limit = with(density) { (ChiefType.small.line * lines).dp.roundToPx() }
        // Keyed on text, so a new text starts again from zero height.
        var height by remember(text) { mutableIntStateOf(0) }
        val box =
            if (clip) {
                // A capped height with clipping shows only the top of the markdown when collapsed.
                Modifier.heightIn(max = (ChiefType.small.line * lines).dp).clipToBounds()
            } else {
                Modifier
            }
        Box(modifier = box, contentAlignment = Alignment.TopStart) {
            ChatMarkdown(
                text = text,
                style = ChiefType.small,
                modifier =
                    Modifier
                        .wrapContentHeight(Alignment.Top, unbounded = clip)
                        .onSizeChanged { size ->
                            height = size.height
                            if (clip) onOverflow(height > limit)
                        },
            )
        }
    }
}

@Composable
internal fun ChatFileTextPreview(
    file: JsonElement,
    thread: ChatThread,
    markdown: Boolean,
    name: String,
    loadImmediately: Boolean,
    save: () -> Unit,
    saving: Boolean,
) {
    pre(name.isNotBlank()) { "a previewed file is named" }
    val colors = Chief.colors
    // The id can be null when attachment_id is missing; the preview still loads, it just is not
    // cached.
    val id = file["attachment_id"].string
    // The preview starts from the thread's cache, and every state here is keyed on file and
    // thread, so a different attachment starts fresh.
    var preview by remember(file, thread) {
        mutableStateOf(id?.let { thread.fileTexts[it] })
    }
    // The preview starts activated when loadImmediately is set; otherwise it waits for the
    // "Preview file" button.
    var activated by remember(file, thread) { mutableStateOf(loadImmediately) }
    var error by remember(file, thread) { mutableStateOf<String?>(null) }
    var expanded by remember(file, thread) { mutableStateOf(false) }
    var overflows by remember(file, thread) { mutableStateOf(false) }
    var viewing by remember(file, thread) { mutableStateOf(false) }
    // Keyed on activated as well, so tapping the button restarts this effect and begins the load.
    LaunchedEffect(file, thread, activated) {
        // A cached preview needs no download.
        if (!activated || preview != null) return@LaunchedEffect
        try {
            // withPermit releases the slot even when the download throws, so at most two previews
            // load at a time across all instances.
            val loaded = previewSlots.withPermit { retainedText(thread, file) }
            // Only a decoded preview is cached; a null result is shown as an error but not stored.
            if (loaded != null && id != null) thread.fileTexts[id] = loaded
            preview = loaded
            if (loaded == null) error = "Preview unavailable. Save the original to open it."
        } catch (failure: ChiefError) {
            // Only ChiefError is caught and its message shown; other exceptions leave this effect.
            error = failure.message
        }
    }
    // A local copy lets the null checks below smart-cast the delegated state.
    val viewed = preview
    Column(Modifier.widthIn(max = 400.dp), horizontalAlignment = Alignment.Start) {
        if (!activated) {
            TextButton(
                onClick = { activated = true },
                modifier = Modifier.semantics { contentDescription = "Preview $name" },
            ) { Text("Preview file") }
        } else {
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(colors.sunken, RoundedCornerShape(Tokens.Radius.md))
                    .clickable(
                        enabled = viewed != null,
                        onClickLabel = "Open full screen",
                        role = Role.Button,
                    ) { viewing = true }
                    .padding(Tokens.Space.s3),
            ) {
                if (viewed != null) {
                    Box(
                        if (expanded) {
                            // When expanded, the body is unclipped but scrolls inside at most 480
                            // dp.
                            Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())
                        } else {
                            Modifier
                        },
                    ) {
                        ChatFileTextBody(
                            text = viewed.text,
                            markdown = markdown,
                            clip = !expanded,
                            onOverflow = { overflows = it },
                        )
                    }
                } else {
                    ChiefText(
                        text = error ?: "Loading preview…",
                        style = ChiefType.small,
                        color = colors.textSecondary,
                    )
                }
            }
        }
        // The toggle shows when collapsed text overflowed, and stays while expanded so the user
        // can collapse again.
        if (viewed != null && (overflows || expanded)) {
            TextButton(onClick = { expanded = !expanded }) {
                Text(if (expanded) "Show less" else "Show all")
            }
        }
        // A truncated preview holds only the first 262144 bytes, so the rest is offered through
        // the save callback.
        if (viewed != null && expanded && viewed.truncated) {
            TextButton(
                onClick = save,
                enabled = !saving,
            ) { Text("Save original to view all…") }
        }
    }
    if (viewing) {
        // The reader opens only while viewing is set and text exists; its close action clears
        // viewing.
        viewed?.let {
            ChatTextReader(
                it,
                markdown,
                name,
                { viewing = false },
                save,
                saving,
            )
        }
    }
}

/** Downloads an attachment and decodes a bounded text preview of it; `null`
 *  means no text preview exists. */
@Throws(ChiefError::class)
private suspend fun retainedText(
    thread: ChatThread,
    file: JsonElement,
): TextPreview? {
    // The bytes come from the thread's download, and a ChiefError thrown here reaches the caller's
    // catch.
    val bytes = thread.downloadFile(file)
    // Decoding and the binary scan run on the Default dispatcher, off the composition thread.
    val preview = withContext(Dispatchers.Default) { textPreview(bytes) }
    // This runs after decoding and before returning, so anything it throws discards the decoded
    // preview.
    thread.checkFilePreviewAccess()
    return preview
}

@Composable
private fun ChatTextReader(
    preview: TextPreview,
    markdown: Boolean,
    name: String,
    onClose: () -> Unit,
    onSaveOriginal: () -> Unit,
    saving: Boolean,
) {
    pre(name.isNotBlank()) { "a reader says what it shows" }
    val colors = Chief.colors
    // The dialog spans the full window and draws behind the system bars, so the header and footer
    // add status and navigation bar padding themselves.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        FullScreenDialogWindow()
        Column(
            Modifier
                .fillMaxSize()
                .background(colors.bg),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(colors.surface)
                    .statusBarsPadding()
                    .padding(horizontal = Tokens.Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = name,
                    color = colors.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier =
                        Modifier
                            .weight(1f)
                            .padding(horizontal = Tokens.Space.s2)
                            .semantics { heading() },
                )
                TextButton(onClick = onClose) { Text("Close") }
            }
            // The body takes the height left between header and footer and scrolls vertically.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(Tokens.Space.s4),
            ) {
                if (markdown) {
                    ChatMarkdown(preview.text, ChiefType.voice)
                } else {
                    // Plain text is not wrapped, so long lines scroll sideways instead.
                    Box(Modifier.horizontalScroll(rememberScrollState())) {
                        Text(
                            text = preview.text,
                            style = ChiefType.mono.text,
                            color = colors.text,
                            softWrap = false,
                        )
                    }
                }
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(colors.surface)
                    .navigationBarsPadding()
                    .padding(
                        horizontal = Tokens.Space.s4,
                        vertical = Tokens.Space.s2,
                    ),
            ) {
                // Both buttons call the same save callback; this one appears only when the preview
                // was cut.
                if (preview.truncated) {
                    TextButton(
                        onClick = onSaveOriginal,
                        enabled = !saving,
                    ) { Text("Save original to view all…") }
                }
                TextButton(onClick = onSaveOriginal, enabled = !saving) {
                    Text(if (saving) "Loading original…" else "Save original")
                }
            }
        }
    }
}

/** Bytes are proven to be text of bounded size, or no preview is shown. */
internal fun textPreview(bytes: ByteArray): TextPreview? {
    // An empty file has no preview.
    if (bytes.isEmpty()) return null
    // The cut depends only on byte size; a file of exactly 262144 bytes is whole.
    val truncated = bytes.size > 262144
    var end = minOf(bytes.size, 262144)
    // Skip a UTF-8 byte order mark.
    val start = if (end >= 3 &&
        bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) 3 else 0

    if (truncated) {
        // Drop a multi-byte UTF-8 sequence that the limit cuts in two.
        var index = end - 1
        // The loop walks back over continuation bytes (10xxxxxx), at most three and never before
        // start, to find the lead byte of the last sequence.
        while (index > start && index > end - 4 && (bytes[index].toInt() and 0xC0) == 0x80) index--
        val first = bytes[index].toInt() and 0xFF
        // For example, if the kept range ends with E2 82, the walk stops on E2, whose length is 3.
        // Since index + 3 passes end, end moves back to E2 and the half character is dropped. A
        // sequence ending exactly at end is kept, and an invalid lead counts as 1 so the decoder
        // rejects it.
        val length = when {
            first < 0x80 -> 1
            (first shr 5) == 0b110 -> 2
            (first shr 4) == 0b1110 -> 3
            (first shr 3) == 0b11110 -> 4
            else -> 1
        }
        if (index + length > end) end = index
    }

    val text = try {
        // Malformed UTF-8 means the bytes are not text.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes, start, end - start))
            .toString()
    } catch (_: CharacterCodingException) {
        return null
    }

    // Tabs, line breaks and form feeds are text; other control characters
    // count as binary evidence.
    var controls = 0
    for (character in text) {
        // Any NUL character marks the file as binary, whatever its share.
        if (character == '\u0000') return null
        if (character.code < 0x20 && character != '\t' && character != '\n' && character != '\r' && character != '\u000c') controls++
    }
    // More than eight controls that make up over a hundredth of the text read as binary.
    if (controls > 8 && controls * 100 > text.length) return null

    val preview = TextPreview(text, truncated)
    // UTF-8 never decodes to more UTF-16 units than bytes, so text from at most 262144 bytes stays
    // within 262144 characters.
    check(
        ContractKind.POSTCONDITION,
        preview.text.length <= 262144 && preview.truncated == (bytes.size > 262144),
    ) { "a preview within its bound, cut only when the file goes on" }
    return preview
}

/** Text previews download and decode two at a time, so a long thread does not fetch them all at once. */
private val previewSlots = kotlinx.coroutines.sync.Semaphore(2)
