/*
 * Shows a file or stored media attached to a chat message, and provides the picture, video-frame
 * and size helpers that go with it. ChatFileCard reads the file's name and media type from its
 * JSON. Videos go to ChatVideoCard and text or JSON go to a text preview. Anything else becomes a
 * tappable card that downloads and decodes images off the main thread, and opens a PDF or image
 * viewer. Every branch shares one save action: it launches the system create-document picker, then
 * copies the original there through saveOriginal. ChatHistoricalMedia fetches a saved message's
 * media once per media and thread, and shows a voice memo or a photo.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.ConversationMedia
import ai.selrira.chief.client.places.ChatVoiceMemo
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import android.media.MediaMetadataRetriever
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/**
 * A file a message carries, by what it is: a video plays, a PDF and text open in a reader, a
 * photo shows and opens full screen; every file can be saved where the person picks.
 */
@Composable
fun ChatFileCard(file: JsonElement, thread: ChatThread) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = Chief.colors
    // A missing or blank name falls back to "File", which is also the suggested name in the save
    // picker.
    val name = file["name"].string?.takeIf { it.isNotBlank() } ?: "File"
    // An absent type becomes empty, so the picker is told "application/octet-stream" and none of
    // the type branches below match.
    val type = file["media_type"].string.orEmpty()
    // Keyed on file and thread, so the saving flag and any error reset when this card is reused
    // for another file.
    val saving = remember(file, thread) { mutableStateOf(false) }
    val problem = remember(file, thread) { mutableStateOf<String?>(null) }
    // The original goes where the person picks, under its own name and type.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(type.ifEmpty { "application/octet-stream" })) { uri ->
        if (uri != null) scope.launch { saveOriginal(thread, file, saving, problem, context, uri) }
    }
    // Opens the picker with the file's name as the suggestion; the copy itself runs only once the
    // person picks a place.
    val save = { pick.launch(name) }
    // Stays false until a tap, and is set back to false when a viewer is dismissed.
    var opened by remember(file, thread) { mutableStateOf(false) }
    when {
        type.startsWith("video/") -> ChatVideoCard(file, thread)
        // Passes true for the markdown flag when the type is "text/markdown" or the name ends in
        // ".md".
        type.startsWith("text/") || type == "application/json" -> ChatFileTextPreview(
            file, thread, type == "text/markdown" || name.endsWith(".md"), name, false, save, saving.value,
        )
        else -> {
            val image = remember(file, thread) { mutableStateOf<ImageBitmap?>(null) }
            if (type.startsWith("image/")) {
                // Restarts when the file or thread changes and is cancelled when the card leaves
                // the screen. Only ChiefError is caught here; any other failure is not.
                LaunchedEffect(file, thread) {
                    try {
                        val bytes = thread.downloadFile(file)
                        // Decoding runs on the Default dispatcher so large pictures don't block
                        // the UI thread.
                        val decoded = withContext(Dispatchers.Default) { historicalPreview(bytes) }
                        // Runs after decoding but before the bitmap is stored, so a ChiefError
                        // thrown here leaves no picture and shows its message instead.
                        thread.checkFilePreviewAccess()
                        image.value = decoded
                    } catch (e: ChiefError) {
                        problem.value = e.message
                    }
                }
            }
            Column(
                Modifier.fillMaxWidth()
                    .background(colors.subtle, RoundedCornerShape(Tokens.Radius.md))
                    .clickable(role = Role.Button, onClickLabel = "Open $name") {
                        // A PDF, or an image that has finished decoding, opens a viewer. Anything
                        // else, including an image still loading or one that failed, starts a save
                        // instead.
                        if (type == "application/pdf" || image.value != null) opened = true else save()
                    }
                    .padding(Tokens.Space.s3),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            ) {
                image.value?.let { Image(it, name, Modifier.fillMaxWidth().heightIn(max = 240.dp)) }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                    ChiefIconView(if (type.startsWith("image/")) ChiefIcon.EYE else ChiefIcon.DOC, colors.textSecondary, 16.dp)
                    // While the original is being saved, the name is replaced by a loading line.
                    ChiefText(if (saving.value) "Loading original…" else name, ChiefType.ui, colors.text, Modifier.weight(1f), maxLines = 1)
                    file["size_bytes"].int?.let { ChiefText(fileSize(it), ChiefType.small, colors.textSecondary) }
                }
                problem.value?.let { ChiefText(it, ChiefType.small, colors.danger) }
            }
            // PDF is checked first. For any other type, opened can only have become true once the
            // image had decoded.
            if (opened && type == "application/pdf") {
                ChatPdfViewer(file, thread, name, { opened = false }, save, saving.value)
            } else if (opened) {
                ChatImageViewer(image.value, name, { opened = false }, save = save, saving = saving.value)
            }
        }
    }
}

/** Media a saved message held when it was read: a voice memo plays, a photo shows. */
@Composable
fun ChatHistoricalMedia(media: ConversationMedia, thread: ChatThread) {
    val colors = Chief.colors
    var memo by remember(media, thread) { mutableStateOf<ChatVoiceMemo?>(null) }
    var image by remember(media, thread) { mutableStateOf<ImageBitmap?>(null) }
    var problem by remember(media, thread) { mutableStateOf<String?>(null) }
    LaunchedEffect(media, thread) {
        try {
            val bytes = thread.historicalMedia(media)
            // Audio becomes a playable memo, using the duration the media carries. A null memo
            // becomes a readable problem instead of an empty space.
            if (media.isAudio) {
                memo = voiceMemoOf(media, bytes, media.durationMs)
                if (memo == null) problem = "This voice memo can't be played."
            } else {
                // Non-audio bytes are decoded as a picture on the Default dispatcher; image stays
                // null if they don't decode.
                image = withContext(Dispatchers.Default) { historicalPreview(bytes) }
            }
        } catch (e: ChiefError) {
            problem = e.message
        }
    }
    memo?.let { ChatVoiceMemoPlayback(it) }
    image?.let { Image(it, "Photo", Modifier.fillMaxWidth().heightIn(max = 240.dp)) }
    problem?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
}

/** A picture no larger than [maxSide] on its longer side; null when the bytes are no picture. */
fun boundedPreview(bytes: ByteArray, maxSide: Int): ImageBitmap? = ChatPhotos.decode(bytes, maxSide)?.asImageBitmap()

/** A frame of the video in [file], at most [maxSide] on its longer side, and its length in ms. */
fun videoFrame(file: File, maxSide: Int): Pair<ImageBitmap, Long>? {
    val reader = MediaMetadataRetriever()
    return try {
        reader.setDataSource(file.absolutePath)
        val frame = reader.frameAtTime ?: return null
        // Scale fits the longer side to maxSide and never enlarges. For a 1920×1080 frame with
        // maxSide 480, scale is 0.25, giving 480×270. For a 300×200 frame, scale is 1 and the
        // frame is kept as is.
        val scale = minOf(1f, maxSide.toFloat() / maxOf(frame.width, frame.height))
        val shown = if (scale < 1f) {
            // coerceAtLeast(1) keeps a very thin frame from collapsing to zero. With a 3000×2
            // frame and maxSide 480, the height becomes 0.32, which truncates to 0 and is raised
            // to 1.
            android.graphics.Bitmap.createScaledBitmap(frame, (frame.width * scale).toInt().coerceAtLeast(1), (frame.height * scale).toInt().coerceAtLeast(1), true)
        } else frame
        // A missing or non-numeric duration gives a length of 0.
        val length = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        shown.asImageBitmap() to length
    } catch (_: RuntimeException) {
        null
    } finally {
        // Runs on every path, including the early return when there is no frame, so the retriever
        // is always released.
        try { reader.release() } catch (_: java.io.IOException) {}
    }
}

/** A file's size in words: "812 B", "14 KB", "3.2 MB". */
internal fun fileSize(bytes: Int): String = when {
    bytes < 1024 -> "$bytes B"
    // Integer division truncates: 14336 gives "14 KB", and 2047 gives "1 KB".
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    else -> String.format(java.util.Locale.ROOT, "%.1f MB", bytes / (1024f * 1024f))
}
