/*
 * Shows a chat thread's PDF attachment in a full-screen dialog. ChatPdfViewer downloads and opens
 * the file in a LaunchedEffect and keeps it open until that effect is cancelled. It then lists one
 * ChatPdfPage per page in a LazyColumn. Each page draws its own bitmap at the screen width into an
 * LruCache shared by the list, and reports the document's page count back through a callback. That
 * count sets how many list items there are and drives the "n of m" indicator. Pinch, pan and
 * double-tap change a scale and a horizontal offset shared by the whole list, which are applied as
 * one graphics layer.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BoxWithConstraints
import ai.selrira.chief.guard.Dialog
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.LazyColumn
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.pointerInput
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlin.math.max
import kotlinx.coroutines.awaitCancellation
import kotlinx.serialization.json.JsonElement

/**
 * One page of the document, drawn at the given width. A cached bitmap is
 * reused only when it was drawn at that same width; otherwise the page is
 * drawn again and the result is cached.
 */
@Composable
public fun ChatPdfPage(
    document: ChatPdfDocument,
    index: Int,
    width: Int,
    kept: LruCache<Int, ImageBitmap>,
    pages: (Int) -> Unit,
) {
    // A cached bitmap counts only if it has the requested width. For example, an entry drawn at
    // 1080 px is ignored when width is 1440, so the page is drawn again and the new bitmap
    // replaces the entry under the same index.
    val bitmap = remember(document, index, width) { mutableStateOf(kept[index]?.takeIf { cached -> cached.width == width }) }
    val projectionFailed = remember(document, index, width) { mutableStateOf(false) }

    LaunchedEffect(document, index, width) {
        // Nothing to draw when the cache already supplied a bitmap of this width.
        if (bitmap.value != null) return@LaunchedEffect
        val fresh = document.page(index, width)?.asImageBitmap()
        // The page count is reported after every draw attempt, including a failed one, so the
        // viewer learns the count from whichever page is drawn first.
        pages(document.pages)
        if (fresh == null) {
            projectionFailed.value = true
        } else {
            // The bitmap is cached before it is shown, so a later composition at the same width
            // reuses it instead of drawing again.
            kept.put(index, fresh)
            bitmap.value = fresh
        }
    }

    val ready = bitmap.value
    if (ready != null) {
        // The aspect ratio is width over height, with the height floored at 1 so it never divides
        // by zero. For example, 1080 by 1527 gives about 0.707. The result must fall within 0.02
        // to 50 and is used as the image's aspect ratio.
        val shape = Drawing.ensures(
            ready.width / ready.height.coerceAtLeast(1).toFloat(),
            0.02f..50f,
        ) { "a page's shape is a page's" }
        Image(
            bitmap = ready,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(shape)
                .semantics { this.contentDescription = "Page ${index + 1}" },
            contentScale = ContentScale.FillWidth,
        )
    } else {
        // Stands in while the page is loading or after drawing failed, at a fixed portrait shape
        // so the list keeps a stable height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.70711356f)
                .background(Color.White.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center,
        ) {
            ChiefText(
                text = if (projectionFailed.value) "This page could not be drawn."
                else "Loading page ${index + 1}\u2026",
                style = ChiefType.small,
                color = Color.White.copy(alpha = 0.8f),
            )
        }
    }
}

/**
 * Full-screen viewer for a PDF attached to a chat thread. It downloads and
 * opens the file, shows its pages with pinch and double-tap zoom, and offers
 * to save the original. [close] dismisses the viewer.
 */
@Composable
public fun ChatPdfViewer(
    file: JsonElement,
    thread: ChatThread,
    name: String,
    close: () -> Unit,
    save: () -> Unit,
    saving: Boolean,
) {
    // The name is shown as the heading, so a blank one is refused.
    pre(name.isNotBlank()) { "an opened document says what it is" }
    val context = LocalContext.current
    // The document, page count and failure are keyed to file and thread, so opening another
    // attachment starts from empty. Scale and offset are not keyed and carry over.
    val document = remember(file, thread) { mutableStateOf<ChatPdfDocument?>(null) }
    val maxPage = remember(file, thread) { mutableIntStateOf(0) }
    val failure = remember(file, thread) { mutableStateOf<String?>(null) }
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }

    // Downloads, opens and checks access, then suspends until cancelled so the document stays open
    // while it is shown. The finally block runs on success, failure and cancellation alike.
    LaunchedEffect(file, thread) {
        var opened: ChatPdfDocument? = null
        try {
            val bytes = thread.downloadFile(file)
            opened = ChatPdfDocument.open(context, bytes)
            // Preview access is checked once the document has been opened.
            thread.checkFilePreviewAccess()
            // A null result from open leaves no document, and the user is pointed to saving the
            // original.
            if (opened == null) {
                failure.value = "Preview unavailable. Save the original to open it."
            } else {
                document.value = opened
                // Suspends until the key changes or the viewer leaves composition. Only then does
                // the finally block close the document.
                awaitCancellation()
            }
        } catch (error: ChiefError) {
            // Only ChiefError is turned into a message here; any other exception still passes
            // through the finally block.
            failure.value = error.message
        } finally {
            // The state is cleared before close is called, so composition stops handing this
            // document to pages before it is closed.
            val held = opened
            document.value = null
            held?.close()
        }
    }

    val held = document.value
    // A new document gets a fresh cache holding at most six page bitmaps, so pages of the previous
    // file are never reused.
    val cache = remember(held) { LruCache<Int, ImageBitmap>(6) }
    val listState = rememberLazyListState()
    // The current page is the item that spans the middle of the viewport, counted from 1. For
    // example, with a viewport from 0 to 2000 the middle is 1000, and an item at offset 800 with
    // size 1500 is chosen. If no item spans it, the first visible item is used.
    val visiblePage by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            val mid = (info.viewportStartOffset + info.viewportEndOffset) / 2
            (info.visibleItemsInfo.firstOrNull { item ->
                item.offset <= mid && item.offset + item.size > mid
            }?.index ?: listState.firstVisibleItemIndex) + 1
        }
    }

    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            // Full screen: no platform width limit, drawn behind the system bars.
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        FullScreenDialogWindow()
        BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
            // Pages are drawn at the dialog width in pixels, held between 1 and 2048. For example,
            // 411 dp at a density of 2.625 gives 1079 px.
            val pageWidth = with(LocalDensity.current) { maxWidth.roundToPx() }.coerceIn(1, 2048)
            val opened = document.value
            // Before the document opens, this shows either the loading text or the failure
            // message.
            if (opened == null) {
                ChiefText(
                    text = failure.value ?: "Loading preview\u2026",
                    style = ChiefType.small,
                    color = Color.White.copy(alpha = 0.8f),
                    modifier = Modifier.align(Alignment.Center).padding(Tokens.Space.s4),
                )
            } else {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(top = 64.dp, bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(opened) {
                            // Reads events in the Initial pass so a pinch is seen before the list
                            // scrolls. Events are consumed only while two or more fingers are
                            // down, so one-finger scrolling still reaches the list.
                            awaitEachGesture {
                                awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                                do {
                                    val event = awaitPointerEvent(PointerEventPass.Initial)
                                    if (event.changes.count { change -> change.pressed } >= 2) {
                                        // The zoom is multiplied into the current scale and held
                                        // between 1 and 4 times.
                                        scale.floatValue = (scale.floatValue * event.calculateZoom())
                                            .coerceIn(1f, 4f)
                                        // The pan limit is half the extra width added by scaling
                                        // around the centre. For example, a width of 1000 at scale
                                        // 2 allows an offset from -500 to 500, and at scale 1 it
                                        // allows no horizontal pan.
                                        val bound = size.width * (scale.floatValue - 1f) / 2f
                                        offsetX.floatValue = (offsetX.floatValue + event.calculatePan().x)
                                            .coerceIn(-bound, bound)
                                        event.changes.forEach { change -> change.consume() }
                                    }
                                } while (event.changes.any { change -> change.pressed })
                            }
                        }
                        .pointerInput(opened) {
                            // A double tap switches between the normal size and 2.5 times, and
                            // always re-centres the view.
                            detectTapGestures(
                                onDoubleTap = {
                                    scale.floatValue = if (scale.floatValue > 1f) 1f else 2.5f
                                    offsetX.floatValue = 0f
                                },
                            )
                        }
                        .graphicsLayer {
                            scaleX = scale.floatValue
                            scaleY = scale.floatValue
                            translationX = offsetX.floatValue
                        },
                ) {
                    // The page count is unknown until the first page is drawn,
                    // so at least one item is shown.
                    items(max(maxPage.intValue, 1)) { index ->
                        ChatPdfPage(opened, index, pageWidth, cache) { found ->
                            if (found > 0) maxPage.intValue = found
                        }
                    }
                }
            }

            // The top bar is drawn over the list inside the same box and padded below the status
            // bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.55f))
                    .statusBarsPadding()
                    .padding(horizontal = Tokens.Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = name,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = Tokens.Space.s2)
                        .semantics { heading() },
                )
                TextButton(onClick = close) { Text("Close", color = Color.White) }
            }
            // The indicator appears once the count is known. The visible page is clamped to it,
            // because the derived index can briefly run past the count.
            if (maxPage.intValue > 0) {
                ChiefText(
                    text = "${visiblePage.coerceIn(1, maxPage.intValue)} of ${maxPage.intValue}",
                    style = ChiefType.small,
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(top = 56.dp)
                        .background(
                            Color.Black.copy(alpha = 0.6f),
                            RoundedCornerShape(Tokens.Radius.md),
                        )
                        .padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s1),
                )
            }
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.55f))
                    .navigationBarsPadding()
                    .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s2),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Saving is disabled while a save is in progress, and the label changes to say so.
                TextButton(onClick = save, enabled = !saving) {
                    Text(if (saving) "Loading original\u2026" else "Save original", color = Color.White)
                }
            }
        }
    }
}
