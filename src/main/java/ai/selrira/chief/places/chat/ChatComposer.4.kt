package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

private val PHOTO_CHIP_SIZE = 64.dp
/**
 * Used by both the byte and the file decoders.
 */
private const val PHOTO_CHIP_THUMBNAIL = 160

/**
 * Square thumbnail chip for a pending photo, with a remove button overlaid on its top-end corner.
 */
@Composable
internal fun PhotoChip(
    photo: ChatPhoto,
    onRemove: () -> Unit,
) {
    val colors = Chief.colors
    // Keyed on photo.id, so a new photo decodes again while recompositions of the same photo reuse
    // the bitmap. The decode runs during composition. Empty bytes give no bitmap and show the
    // placeholder.
    var image by remember(photo.id) {
        mutableStateOf<ImageBitmap?>(
            if (photo.bytes.isNotEmpty()) {
                ChatPhotos.decode(photo.bytes, PHOTO_CHIP_THUMBNAIL)?.asImageBitmap()
            } else {
                null
            },
        )
    }
    // A photo backed by a stored file takes its thumbnail from that file.
    LaunchedEffect(photo.id) {
        // Without a stored file the bitmap decoded from bytes is kept.
        val file = photo.attachment.file ?: return@LaunchedEffect
        image = localFileThumbnail(file, PHOTO_CHIP_THUMBNAIL)
    }
    // A delegated var cannot be smart-cast, so it is copied to a local for the null check.
    val bitmap = image
    Box(Modifier.size(PHOTO_CHIP_SIZE)) {
        if (bitmap != null) {
            val file = photo.attachment.file
            // A plain photo is cropped to fill the rounded square. A file-backed one is fitted
            // whole, with its name below.
            if (file == null) {
                Image(
                    bitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .size(PHOTO_CHIP_SIZE)
                        .clip(RoundedCornerShape(Tokens.Radius.md)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(3.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(
                        bitmap,
                        contentDescription = null,
                        modifier = Modifier.weight(1f),
                        contentScale = ContentScale.Fit,
                    )
                    ChiefText(file.name, ChiefType.small, colors.text, maxLines = 1)
                }
            }
        } else {
            Box(
                Modifier
                    .size(PHOTO_CHIP_SIZE)
                    .background(colors.sunken, RoundedCornerShape(Tokens.Radius.md)),
            ) {
                ChiefText(photo.attachment.file?.name ?: "File", ChiefType.small, colors.text)
            }
        }
        // Drawn last so it sits above the image. The offset moves the touch area outward past the
        // top-end corner, and it is larger than the 24dp circle it shows.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .offset(20.dp, (-20).dp)
                .size(TOUCH)
                .clickable(role = Role.Button, onClick = onRemove)
                .semantics {
                    // Including the file name tells several chips apart for screen readers.
                    contentDescription = "Remove " + (photo.attachment.file?.name ?: "photo")
                },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(24.dp)
                    .background(colors.surface, CircleShape)
                    .border(Tokens.Border.hairline, colors.line, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                ChiefIconView(ChiefIcon.CLOSE, colors.textSecondary, 12.dp)
            }
        }
    }
}

/** A thumbnail of the stored file [file], at most [maxSide] on its longer side; null if unreadable. */
private suspend fun localFileThumbnail(file: ai.selrira.chief.client.places.ChatStoredFile, maxSide: Int): ImageBitmap? =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            ChatPhotos.decode(file.source().readBytes(), maxSide)?.asImageBitmap()
        } catch (e: java.io.IOException) {
            null
        }
    }
