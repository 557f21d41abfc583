/*
 * Shows a chat video attachment as a card that can preview, play and export the file.
 * ChatVideoCard keeps its state in values remembered per file and thread. One downloaded copy in
 * app cache feeds both the first-frame preview and the player, and that copy is deleted when the
 * card leaves composition. ChatVideoSurface binds a ChatVideoPlayer to a TextureView, polls its
 * position and draws controls, and ChatVideoFullScreen reuses the same player inside an
 * edge-to-edge dialog. Previews live in thread.filePreviews and lengths live in a process-wide
 * cache, both keyed by attachment id.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.places.ChatFileWords
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.guard.Canvas
import ai.selrira.chief.guard.Dialog
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.rememberLauncherForActivityResult
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import android.graphics.SurfaceTexture
import android.util.LruCache
import android.view.TextureView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/**
 * Durations in milliseconds keyed by attachment id, shared by every card in the process. LruCache
 * counts each entry as one by default, so it keeps at most 48 and evicts the least recently used.
 */
private val videoLengths = LruCache<String, Long>(48)

@Composable
internal fun ChatVideoCard(file: JsonElement, thread: ChatThread) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = Chief.colors
    val attachment = file["attachment_id"].string
    val name = file["name"].string ?: "Video"
    val size = file["size_bytes"].int
    // Starts from a preview the thread already holds, which lets the LaunchedEffect below skip
    // frame extraction. This state and every value after it reset when file or thread change.
    val frame = remember(file, thread) {
        mutableStateOf(attachment?.let { thread.filePreviews[it] })
    }
    val durationMs = remember(file, thread) {
        mutableStateOf(attachment?.let { videoLengths[it] })
    }
    // The downloaded copy, used by the preview, by playback and by the cleanup in
    // DisposableEffect.
    val local = remember(file, thread) { mutableStateOf<java.io.File?>(null) }
    val video = remember(file, thread) { mutableStateOf<ChatVideoPlayer?>(null) }
    val loading = remember(file, thread) { mutableStateOf(false) }
    val failure = remember(file, thread) { mutableStateOf<String?>(null) }
    val cantPlay = remember(file, thread) { mutableStateOf(false) }
    val viewer = remember(file, thread) { mutableStateOf(false) }
    val saving = remember(file, thread) { mutableStateOf(false) }

    // Reuses the cached copy while it still exists, otherwise downloads it into app cache.
    suspend fun original(): java.io.File {
        // The exists() check is needed because files under cacheDir can disappear, and a missing
        // copy is then downloaded again.
        local.value?.takeIf { it.exists() }?.let { return it }
        val bytes = thread.downloadFile(file)
        return withContext(Dispatchers.IO) {
            val directory = java.io.File(context.cacheDir, "chat-video").apply { mkdirs() }
            // A random name keeps concurrent calls, such as the preview effect and a tap on play,
            // from writing the same file.
            val target = java.io.File(directory, UUID.randomUUID().toString())
            target.writeBytes(bytes)
            target
        }.also { copy ->
            // The copy is kept only after preview access has been checked.
            thread.checkFilePreviewAccess()
            // A copy stored by another call in the meantime is reused, and this one is removed.
            local.value?.takeIf { it.exists() }?.let { copy.delete(); return it }
            local.value = copy
        }
    }

    // A second tap is ignored while a load is in flight or after the player reported it cannot
    // play. An existing player just resumes. Otherwise the copy is fetched or reused, a player is
    // built and started. ChiefError messages are shown as given and IOException gets fixed text.
    // Resetting loading in finally lets a failed attempt be tried again.
    fun play() {
        if (loading.value || cantPlay.value) return
        failure.value = null
        video.value?.let { it.play(); return }
        loading.value = true
        scope.launch {
            try {
                val source = original()
                // The callback sets cantPlay, which hides the whole video box and shows the
                // download hint instead.
                val player = ChatVideoPlayer(context, source) { cantPlay.value = true }
                video.value = player
                player.play()
            } catch (error: ChiefError) {
                failure.value = error.message ?: "The video could not load. Download it or try again."
            } catch (error: IOException) {
                failure.value = "The video could not load. Download it or try again."
            } finally {
                loading.value = false
            }
        }
    }

    // Runs when the card leaves composition or when file or thread change. It deletes the copy
    // only if it sits in a directory named chat-video, which is where original() writes.
    DisposableEffect(file, thread) {
        onDispose {
            video.value?.close()
            local.value?.takeIf { it.parentFile?.name == "chat-video" }?.delete()
        }
    }
    LaunchedEffect(file, thread) {
        // Extraction runs only when there is no preview yet and the size is known and between 1
        // and 8,388,608 bytes. For example, a size of 10,000,000 or a missing size keeps the
        // placeholder until the user taps play.
        if (frame.value != null || size == null || size !in 1..8_388_608) return@LaunchedEffect
        try {
            val source = original()
            // The pair holds the frame and the duration. A null result switches the card to its
            // cannot-play message.
            val result = videoFrame(source, 800)
            if (result == null) {
                cantPlay.value = true
                return@LaunchedEffect
            }
            frame.value = result.first
            // A duration of zero or less is treated as unknown, so it is neither shown nor cached.
            if (result.second > 0) durationMs.value = result.second
            attachment?.let {
                thread.filePreviews.put(it, result.first)
                if (result.second > 0) videoLengths.put(it, result.second)
            }
        } catch (error: ChiefError) {
            // The card keeps showing its placeholder.
        } catch (error: IOException) {
            // The card keeps showing its placeholder.
        }
    }
    // Opens the system create-document picker with the name as the suggested title, and a
    // cancelled picker gives null and does nothing. The file is downloaded again instead of
    // reusing local. Errors go to the same failure line as playback errors.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("video/*")) { destination ->
        if (destination == null) return@rememberLauncherForActivityResult
        scope.launch {
            saving.value = true
            try {
                val bytes = thread.downloadFile(file)
                withContext(Dispatchers.IO) {
                    context.contentResolver.openOutputStream(destination)?.use { it.write(bytes) }
                }
            } catch (error: ChiefError) {
                failure.value = error.message ?: "The video could not be saved."
            } catch (error: IOException) {
                failure.value = "The video could not be saved."
            } finally {
                saving.value = false
            }
        }
    }
    Column(Modifier.widthIn(max = 400.dp), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        // When cantPlay is set, the whole preview box is left out and only the name row and the
        // hint remain.
        if (!cantPlay.value) Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(Tokens.Radius.md)).background(Color(0xFF15171A)),
            contentAlignment = Alignment.Center,
        ) {
            // Once a player exists, its surface replaces the preview and the play overlay, and
            // return@Box skips the rest of this block.
            video.value?.let { surface ->
                ChatVideoSurface(surface, Modifier.fillMaxSize(), 16f / 9f, false) { viewer.value = true }
                return@Box
            }
            frame.value?.let { image ->
                Image(bitmap = image, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            // The overlay is disabled while loading. Its label adds the length when known, for
            // example "Play clip.mp4, " followed by the ChatVideoWords.length text.
            Box(
                Modifier.fillMaxSize().clickable(enabled = !loading.value, role = Role.Button) {
                    play()
                }.semantics {
                    contentDescription = if (loading.value) "Loading video…"
                    else "Play $name" + durationMs.value?.let { ", ${ChatVideoWords.length(it)}" }.orEmpty()
                },
                contentAlignment = Alignment.Center,
            ) {
                // The badge is dimmed while loading to show that the tap is in progress.
                PlayMark(loading.value)
                durationMs.value?.let { ms ->
                    ChiefText(ChatVideoWords.length(ms), ChiefType.small, Color.White, Modifier.align(
                        Alignment.BottomEnd,
                    ).padding(8.dp).background(Color.Black.copy(alpha = .62f), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 1.dp))
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
            ChiefText(name, ChiefType.ui, colors.text, Modifier.weight(1f), 1)
            size?.let { ChiefText(ChatFileWords.size(it.toLong()), ChiefType.small, colors.textSecondary) }
            TextButton(
                onClick = { export.launch(name) },
                enabled = !saving.value,
                modifier = Modifier.semantics { contentDescription = "Download $name" },
            ) { Text(if (saving.value) "Loading original…" else "Download") }
        }
        // Shown in place of the video box, so the Download button is what remains.
        if (cantPlay.value) ChiefText(
            "This video can’t play here. Download it to watch.",
            ChiefType.small,
            colors.textSecondary,
        )
        // Holds the latest play or save error, and play() clears it on the next attempt.
        failure.value?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
    }
    // The dialog appears only once a player exists and the surface's full-screen button has set
    // viewer. Dismissing it clears viewer again.
    video.value?.takeIf { viewer.value }?.let {
        ChatVideoFullScreen(it, name) { viewer.value = false }
    }
}

/**
 * Draws the player into a TextureView sized to the video's aspect, with a tap overlay that toggles
 * play and pause and a row of controls. When immersive, the controls sit above the video and the
 * button reads "Exit full screen"; otherwise they overlay the bottom edge. maxRatio decides which
 * dimension the aspect ratio fits first.
 */
@Composable
private fun ChatVideoSurface(
    video: ChatVideoPlayer,
    modifier: Modifier,
    maxRatio: Float,
    immersive: Boolean,
    toggleFullScreen: () -> Unit,
) {
    // The loop is cancelled when this composable leaves or the video changes. It calls
    // readPosition every 250 ms, and the controls read positionMs.
    LaunchedEffect(video) {
        while (true) {
            video.readPosition()
            delay(250)
        }
    }
    @Composable
    fun Controls(controls: Modifier) {
        val duration = video.durationMs
        // With a duration of 0 only the position is shown; with a known duration the text is
        // position, a slash, then duration.
        val text = ChatVideoWords.length(video.positionMs.toLong()) +
            if (duration > 0) " / ${ChatVideoWords.length(duration.toLong())}" else ""
        Row(
            controls.fillMaxWidth().background(Color.Black.copy(alpha = .5f)).padding(start = Tokens.Space.s3),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            ChiefText(text, ChiefType.small, Color.White)
            LinearProgressIndicator(
                progress = { if (duration > 0) (video.positionMs.toFloat() / duration).coerceIn(0f, 1f) else 0f },
                modifier = Modifier.weight(1f),
                color = Color.White,
                trackColor = Color.White.copy(alpha = .3f),
            )
            TextButton(onClick = toggleFullScreen) {
                Text(if (immersive) "Exit full screen" else "Full screen", color = Color.White)
            }
        }
    }
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (immersive) Controls(Modifier)
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            AndroidView(
                factory = { context ->
                    TextureView(context).apply {
                        // The Surface drawn on this view's texture, while it is there.
                        var shown: android.view.Surface? = null
                        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                                // The new Surface is kept in shown so the destroy callback hands
                                // the same one back to the player.
                                android.view.Surface(surface).also { shown = it; video.show(it) }
                            }
                            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
                            // The player lets go of the Surface (and releases it); returning true
                            // lets the TextureView release the SurfaceTexture itself.
                            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                                shown?.let(video::hide)
                                shown = null
                                return true
                            }
                            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                        }
                    }
                },
                modifier = Modifier.aspectRatio(video.aspect, video.aspect < maxRatio),
            )
            Box(
                Modifier.fillMaxSize().clickable(role = Role.Button) {
                    if (video.playing) video.pause() else video.play()
                }.semantics {
                    contentDescription = if (video.playing) "Pause" else "Play"
                },
                contentAlignment = Alignment.Center,
            ) {
                if (!video.playing) PlayMark(false)
            }
            if (!immersive) Controls(Modifier.align(Alignment.BottomCenter))
            // A problem reported by the player is drawn over the top-left corner of the video.
            video.problem?.let {
                ChiefText(
                    it,
                    ChiefType.small,
                    Color.White,
                    Modifier.align(Alignment.TopStart).padding(Tokens.Space.s2),
                )
            }
        }
    }
}

/**
 * dim lowers the alpha of both the circle and the triangle.
 */
@Composable
private fun PlayMark(dim: Boolean) = Box(
    Modifier.size(56.dp).background(Color.Black.copy(alpha = if (dim) .35f else .55f), CircleShape),
    contentAlignment = Alignment.Center,
) {
    Canvas(Modifier.size(22.dp)) {
        val point = Path().apply {
            // The triangle runs from 18% of the width at the top and bottom to the full width at
            // mid-height.
            moveTo(size.width * .18f, 0f)
            lineTo(size.width, size.height / 2)
            lineTo(size.width * .18f, size.height)
            close()
        }
        // The check runs before the path is drawn.
        Drawing.pre(size.width > 0 && size.height > 0) { "a triangle with room" }
        drawPath(point, Color.White.copy(alpha = if (dim) .6f else 1f))
    }
}

/**
 * With usePlatformDefaultWidth off the dialog can fill the width, and with decorFitsSystemWindows
 * off it draws under the system bars. The status and navigation bar padding keeps the content
 * clear of them. Back or outside dismissal calls close, the same as the Exit full screen button.
 */
@Composable
private fun ChatVideoFullScreen(video: ChatVideoPlayer, name: String, close: () -> Unit) = Dialog(
    onDismissRequest = close,
    properties = DialogProperties(
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = false,
    ),
) {
    Box(
        Modifier.fillMaxSize().background(Color.Black).statusBarsPadding().navigationBarsPadding().semantics {
            contentDescription = name
        },
        contentAlignment = Alignment.Center,
    ) {
        val screen = LocalConfiguration.current
        ChatVideoSurface(
            video = video,
            modifier = Modifier.fillMaxSize(),
            maxRatio = screen.screenWidthDp / screen.screenHeightDp.coerceAtLeast(1).toFloat(),
            immersive = true,
            toggleFullScreen = close,
        )
    }
}
