package ai.selrira.chief.places.account

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.Canvas
import ai.selrira.chief.guard.Dialog
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.onSizeChanged
import ai.selrira.chief.guard.pointerInput
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.rememberLauncherForActivityResult
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider

import java.io.File

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One choice in the photo sheet — a full-width row of plain labelled text.
 * ([danger] colours it in the danger colour; [enabled] false drops it to the muted text colour.)
 */
@Composable
fun SheetChoice(label: String, danger: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    // An empty label fails this precondition.
    pre(label.isNotEmpty()) { "a choice says what it does" }
    val colors = Chief.colors
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = Tokens.Space.S3),
        contentAlignment = Alignment.CenterStart,
    ) {
        ChiefText(
            label,
            ChiefType.ui.at(16f),
            when {
                // Disabled wins over danger, so a disabled remove shows in the muted colour.
                !enabled -> colors.textMuted
                danger -> colors.danger
                else -> colors.text
            },
            maxLines = 1,
        )
    }
}

/**
 * The whole photo flow: the sheet, the system camera and picker, the Google hand-off, the
 * crop and the confirmation before removing.
 */
@Composable
fun YourPhotoFlow(photo: YourPhoto, openGoogle: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /*
     * The path of the file the camera is writing, saved across configuration changes.
     */
    val camera = rememberSaveable { mutableStateOf<String?>(null) }

    // scratch is non-null only for a camera capture, and null for a picked photo.
    fun use(uri: Uri, scratch: File?) {
        // The ticket of the session this pick belongs to, taken before the read starts.
        val session = photo.ticket
        // The read receives the ticket taken at the pick, not the one current when the read ends.
        scope.launch { readPhoto(photo, session, context, uri, scratch) }
    }

    // The system photo picker.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) {
        // A cancelled pick gives null and leaves everything unchanged.
        uri -> if (uri != null) use(uri, null)
    }
    // The system camera writes into our cache file and reports only whether it did.
    val take = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { wrote ->
        val captured = camera.value?.let(::File)
        camera.value = null
        // A cancelled or failed take deletes its file. Only a written capture is handed on, with
        // the file itself as its scratch.
        if (captured != null && wrote) use(Uri.fromFile(captured), captured) else captured?.delete()
    }

    // The sheet is composed only while photo.sheet is true.
    if (photo.sheet) PhotoSheet(
        photo,
        takePhoto = {
            photo.leaveSheet()
            val scratch = cameraFile(context)
            camera.value = scratch.path
            try {
                // Our own FileProvider authority, not MediaStore.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", scratch)
                // launch throws ActivityNotFoundException when no camera app exists.
                take.launch(uri)
            } catch (e: ActivityNotFoundException) {
                // The failed take leaves neither a file nor a saved path behind.
                scratch.delete()
                camera.value = null
                photo.refused("This phone has no camera app to take a photo with.")
            }
        },
        choosePhoto = {
            photo.leaveSheet()
            try {
                // Only images are offered, never videos.
                pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            } catch (e: ActivityNotFoundException) {
                // A phone without a photo picker gets an explanation instead of a crash.
                photo.refused("This phone has nothing to choose a photo with.")
            }
        },
        useGoogle = { scope.launch { photo.startGoogle() } },
    )

    // Runs again whenever the Google start changes.
    LaunchedEffect(photo.googleStart) {
        // A null start means there is nothing to open.
        val addressKey = photo.googleStart ?: return@LaunchedEffect
        // This is reported before the hand-off. The effect reruns only when googleStart changes,
        // so this effect does not open the same value twice.
        photo.googleOpened()
        openGoogle(addressKey)
    }

    // The crop is shown only while there is a bitmap to crop.
    photo.cropping?.let { newlyCropped ->
        PhotoCrop(
            newlyCropped,
            cancel = { photo.cancelCrop() },
            save = { jpeg -> scope.launch { photo.save(jpeg) } },
        )
    }

    // The dialog is shown only while a removal is being confirmed.
    if (photo.confirmingRemove) RemoveDialog(
        keep = { photo.keep() },
        remove = { scope.launch { photo.remove() } },
    )
}

/**
 * Where the camera writes one photo: every take gets a file of its own, and the older
 * captures in the folder are deleted first.
 *
 * Cleared *before* the new file exists, so a leftover can only ever be another abandoned
 * capture, never the photo that is being taken now.
 */
fun cameraFile(context: Context): File {
    val dir = File(context.cacheDir, "camera").apply {
        mkdirs()
        // listFiles gives null when the folder cannot be listed, and then nothing is deleted.
        listFiles()?.forEach { stale -> stale.delete() }
    }
    // If the folder could not be made, createTempFile throws IOException.
    return File.createTempFile("photo-", ".jpg", dir)
}

// region Sheet and dialog

/**
 * What "photo" can mean, as a bottom sheet of full-width choices: take and choose on every
 * phone, the Google photo only where it is available, and "remove" only where there is
 * something to remove. Removing asks first.
 */
@Composable
fun PhotoSheet(
    photo: YourPhoto,
    takePhoto: () -> Unit,
    choosePhoto: () -> Unit,
    useGoogle: () -> Unit,
) = ModalBottomSheet(
    onDismissRequest = { photo.close() },
    // Opens fully expanded.
    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    containerColor = Chief.colors.surface,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.S4).padding(bottom = Tokens.Space.S6),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.S1),
    ) {
        // A failure is shown above the choices, which can be tried again.
        photo.problem?.let { explanation ->
            ChatNote(explanation, NoteTone.WARN, modifier = Modifier.padding(bottom = Tokens.Space.S2))
        }
        // Every choice is disabled while the photo is working.
        SheetChoice("Take photo", enabled = !photo.working, onClick = takePhoto)
        SheetChoice("Choose photo", enabled = !photo.working, onClick = choosePhoto)
        // The Google choice appears only where it is available, and remove only where there is a
        // photo.
        if (photo.googleAvailable) SheetChoice("Use your Google photo", enabled = !photo.working, onClick = useGoogle)
        if (photo.removable)
            SheetChoice("Remove photo", danger = true, enabled = !photo.working, onClick = { photo.askRemove() })
    }
}

/**
 * The crop: the photo shown inside the circle people will see it in, to be dragged and
 * pinched into place. The photo is scaled so it always covers the frame.
 */
@Composable
fun PhotoCrop(bitmap: Bitmap, cancel: () -> Unit, save: (ByteArray) -> Unit) {
    // Both sides must be non-zero, because fillOf divides by the shorter one.
    pre(bitmap.width > 0 && bitmap.height > 0) { "a photo with pixels" }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    // All of the crop's state starts over when a new bitmap arrives.
    var viewport by remember(bitmap) { mutableFloatStateOf(0f) }
    // Scale 1 and a zero pan start the photo centred and just covering the frame.
    var scale by remember(bitmap) { mutableFloatStateOf(1f) }
    var pan by remember(bitmap) { mutableStateOf(Offset.Zero) }
    // True while a save is encoding, so both buttons stay disabled.
    var saving by remember(bitmap) { mutableStateOf(false) }

    // The zoom limit: at most five, and never below one.
    val maxScale = minOf(5f, maxOf(1f, minOf(bitmap.width, bitmap.height).toFloat()))

    /** output pixels per bitmap pixel, given the drawn width [viewport] */
    fun fillOf(viewport: Float): Float =
        if (viewport > 0f) viewport / minOf(bitmap.width, bitmap.height).toFloat() else 1f

    /**
     * The photo, drawn at [scale] output pixels per bitmap pixel, may be panned as far as it
     * still covers the viewport and no further.
     */
    fun clamp(candidate: Offset, scale: Float): Offset {
        // The allowed pan on each side is half of how far the drawn photo overhangs the viewport.
        // For example, a 4000×3000 photo at 0.667 output pixels per bitmap pixel in a 1000 px
        // frame is drawn 2667 px wide, so x may move 833 px either way. The max(0) keeps the range
        // from going negative, because coerceIn throws when its minimum exceeds its maximum.
        val room = max(0f, (bitmap.width * scale - viewport) / 2f)
        val roomY = max(0f, (bitmap.height * scale - viewport) / 2f)
        return Offset(candidate.x.coerceIn(-room, room), candidate.y.coerceIn(-roomY, roomY))
    }

    Dialog(
        onDismissRequest = cancel,
        // Full screen: no platform default width, and the content handles the system bars.
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(
            Modifier.fillMaxSize().background(colors.bg).statusBarsPadding().navigationBarsPadding()
                .padding(Tokens.Space.S4),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ChiefText(
                "Move and scale",
                ChiefType.heading,
                colors.text,
                Modifier.padding(vertical = Tokens.Space.S3).semantics { heading() },
            )
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The frame is square, so the oval below is a circle and one extent serves for
                // both axes in clamp.
                Box(Modifier.widthIn(max = 480.dp).fillMaxWidth().aspectRatio(1f)) {
                    Canvas(
                        Modifier
                            .fillMaxSize()
                            // The drawn width, which the gestures and the save use as the viewport.
                            .onSizeChanged { viewport = it.width.toFloat() }
                            .semantics {
                                contentDescription =
                                    "Your photo, as people will see it in a circle. Drag to move it, pinch to zoom."
                            }
                            .pointerInput(bitmap) {
                                // Keyed on the bitmap, so the detector restarts together with the
                                // rest of the crop state.
                                detectTransformGestures { _, moved, zoomed, _ ->
                                    val extent = viewport
                                    // Before the first size there is nothing to clamp against.
                                    if (extent <= 0f) return@detectTransformGestures
                                    // At scale 1 the shorter side of the photo exactly spans the
                                    // frame, so the frame is never left uncovered.
                                    scale = (scale * zoomed).coerceIn(1f, maxScale)
                                    // The pan is clamped again on every gesture with the new
                                    // scale, so zooming out pulls the photo back until it covers
                                    // the frame.
                                    pan = clamp(pan + moved, fillOf(extent) * scale)
                                }
                            },
                    ) {
                        /*
                         * The photo is drawn at the frame's width, so fill means "covers the
                         * viewport", and it is centred in the frame before the pan is added.
                         */
                        val fill = fillOf(size.width)
                        // For example, a 4000×3000 photo in a 1000 px frame gets fill 1000/3000 =
                        // 0.333. At scale 2 that makes output 0.667 and a drawn size of 2667×2000.
                        val output = fill * scale
                        val drawnWidth = bitmap.width * output
                        val drawnHeight = bitmap.height * output
                        // A drawn size is never below one pixel on either side.
                        drawImage(
                            image,
                            dstOffset = IntOffset(
                                ((size.width - drawnWidth) / 2f + pan.x).toInt(),
                                ((size.height - drawnHeight) / 2f + pan.y).toInt(),
                            ),
                            dstSize = IntSize(drawnWidth.toInt().coerceAtLeast(1), drawnHeight.toInt().coerceAtLeast(1)),
                        )
                        // Darken everything outside the circle, then ring the circle.
                        val viewport = Path().apply {
                            // With even-odd filling, the rectangle and the oval inside it cancel,
                            // so only the corners outside the circle are darkened.
                            fillType = PathFillType.EvenOdd
                            addRect(Rect(Offset.Zero, size))
                            addOval(Rect(Offset.Zero, Size(size.width, size.height)))
                        }
                        drawPath(viewport, Color.Black.copy(alpha = 0.55f))
                        // Half the width is the radius of the inscribed circle, because the frame
                        // is square.
                        drawCircle(
                            color = Color.White.copy(alpha = 0.7f),
                            radius = size.width / 2f,
                            style = Stroke(width = 1.dp.toPx()),
                        )
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(top = Tokens.Space.S4),
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S3),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel is also disabled while saving.
                ChiefButton(
                    kind = ButtonKind.SECONDARY,
                    fullWidth = true,
                    modifier = Modifier.weight(1f),
                    enabled = !saving,
                    onClick = cancel,
                ) { ButtonText("Cancel") }
                // Saving is refused before the first layout, when viewport is still 0, and while
                // an encode is already running. Fill, pan and extent are copied into locals so the
                // encode works from one snapshot.
                ChiefButton(
                    kind = ButtonKind.PRIMARY,
                    fullWidth = true,
                    modifier = Modifier.weight(1f),
                    // Disabled while saving, so a second tap cannot start a second encode.
                    enabled = !saving,
                    onClick = {
                        if (viewport <= 0f || saving) return@ChiefButton
                        saving = true
                        // Commit exactly what the screen last showed.
                        val fill = fillOf(viewport) * scale
                        val shown = pan
                        val extent = viewport
                        // The encode runs in a coroutine, not in this click.
                        scope.launch { encodeCrop(save, bitmap, extent, fill, shown) }
                    },
                ) { ButtonText("Save") }
            }
        }
    }
}

/** Asks before removing the photo. */
@Composable
fun RemoveDialog(keep: () -> Unit, remove: () -> Unit) {
    val colors = Chief.colors
    // Dismissing the dialog counts as keeping the photo.
    AlertDialog(
        onDismissRequest = keep,
        confirmButton = { TextButton(onClick = remove) { Text("Remove", color = colors.danger) } },
        dismissButton = { TextButton(onClick = keep) { Text("Cancel", color = colors.text) } },
        // Title and body in the app's own text colour.
        title = { ChiefText("Remove your photo?", ChiefType.subheading, colors.text) },
        text = { ChiefText("People will see your initials instead.", ChiefType.small, colors.text) },
        // The dialog surface in the app's colours.
        containerColor = colors.surface,
    )
}

/** The crop as it was last shown, encoded off the main thread, then handed to [save]. */
private suspend fun encodeCrop(save: (ByteArray) -> Unit, bitmap: Bitmap, side: Float, scale: Float, shown: Offset) {
    val jpeg = withContext(Dispatchers.Default) { PhotoImage.export(bitmap, side, scale, shown.x, shown.y) }
    save(jpeg)
}

/** The signed-in person's photo, for the places that draw or change it; null while signed out. */
val LocalYourPhoto = compositionLocalOf<YourPhoto?> { null }

// endregion
