package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// ─── Custom swipe row ────────────────────────────────────────────────────────

enum class SwipeTone { READ, PIN, AWAY }

/**
 * Width of one action slot. The trailing panel is this times the action count, so two actions open
 * the row 160dp to the left.
 */
private val ACTION_WIDTH = 80.dp

/** One conversation's swipe actions: read or unread on the leading side;
 *  pin or unpin, and archive where the row offers it, on the trailing side. */
@Composable
internal fun SwipeRow(
    chat: ChatModel,
    row: SidebarRow,
    content: @Composable () -> Unit,
) {
    // Mark-read is checked first, so a row offering both shows "Read". Both labels run the same
    // toggle.
    val read =
        when {
            row.offersMarkRead -> SwipeAction("Read", SwipeTone.READ) { chat.toggleRead(row) }
            row.offersMarkUnread -> SwipeAction("Unread", SwipeTone.READ) { chat.toggleRead(row) }
            else -> null
        }
    // A row without a rowKey gets no pin action.
    val pin =
        row.rowKey?.let { key ->
            SwipeAction(if (row.pinned) "Unpin" else "Pin", SwipeTone.PIN) {
                chat.setPinned(key, !row.pinned)
            }
        }
    val archive =
        if (row.offersArchive) {
            SwipeAction("Archive", SwipeTone.AWAY) { chat.archive(row) }
        } else {
            null
        }
    // This key is matched against model.swipeOpen, so it must be stable and tell rows apart. Only
    // the row whose key matches is treated as open.
    SwipeRow(
        model = chat,
        key = row.readKey ?: row.conversationId ?: row.title,
        boost = read,
        actions = listOfNotNull(pin, archive),
        content = content,
    )
}

@Composable
private fun SwipeRow(
    model: ChatModel,
    key: String,
    boost: SwipeAction?,
    actions: List<SwipeAction>,
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val widthPx = with(density) { ACTION_WIDTH.toPx() }
    val offset = remember { Animatable(0f) }
    // The open state lives in the shared model, so opening one row makes every other row's open
    // false.
    val open = model.swipeOpen == key
    // Another row taking the open slot, or the slot being cleared, animates this row shut.
    LaunchedEffect(open) {
        if (!open && offset.value != 0f) {
            offset.animateTo(0f, tween(210, easing = FastOutSlowInEasing))
        }
    }
    /** The end of a handled gesture: close the row, then carry out the action. */
    fun done(work: suspend () -> Unit) {
        // The slot is cleared only if this row holds it, so another row's open state is kept.
        if (model.swipeOpen == key) model.swipeOpen = null
        scope.launch { offset.animateTo(0f) }
        // The work runs on the model's scope because the composition scope is cancelled if the row
        // leaves composition, for example after archive.
        model.scope.launch { work() }
    }
    // A full swipe needs at least one trailing action to carry out.
    val full = actions.isNotEmpty()

    Box(Modifier.fillMaxWidth()) {
        Row(Modifier.matchParentSize()) {
            // Leading: the boost a right swipe triggers.
            if (boost != null) {
                // The revealed action is labelled for screen readers.
                Box(
                    Modifier
                        .size(ACTION_WIDTH)
                        .clickable { done(boost.act) }
                        .semantics(true) { contentDescription = boost.words },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        boost.words,
                        color = color(boost.tone),
                        style = ChiefType.small.at(13f).text,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            Spacer(Modifier.weight(1f))
            // Trailing: the row's actions, when there are any to open onto.
            if (actions.isNotEmpty()) {
                // Tapping the revealed panel itself closes the row without running an action.
                Row(
                    Modifier
                        .width(ACTION_WIDTH * actions.size)
                        .clickable {
                            if (model.swipeOpen == key) model.swipeOpen = null
                            scope.launch { offset.animateTo(0f, tween(210)) }
                        }
                        .semantics(true) { contentDescription = "Close actions" },
                ) {
                    actions.forEach { action ->
                        Box(
                            Modifier
                                .fillMaxHeight()
                                .width(ACTION_WIDTH)
                                // The revealed action is labelled for screen readers.
                                .clickable { done(action.act) }
                                .semantics(true) { contentDescription = action.words },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                action.words,
                                color = color(action.tone),
                                style = ChiefType.small.at(13f).text,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }
        // The opaque background hides the actions until the content slides away.
        Box(
            Modifier
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .background(Chief.colors.bg)
                // Keyed on the open state, so the gesture restarts when it changes.
                .pointerInput(open, boost, actions, full) {
                    val velocity = VelocityTracker()
                    detectHorizontalDragGestures(
                        onDragStart = {
                            velocity.resetTracking()
                            if (!open && boost != null && model.swipeOpen == null) {
                                // A drag claims the open slot at its start only when there is a
                                // boost and no row is already open.
                                model.swipeOpen = key
                            }
                        },
                        onHorizontalDrag = { change, dx ->
                            velocity.addPosition(change.uptimeMillis, change.position)
                            // While open the row already sits at -widthPx.
                            val base = if (open) -widthPx else 0f
                            val next =
                                (offset.value + dx).coerceIn(
                                    -widthPx * actions.size - 24f,
                                    if (boost != null) widthPx + 24f else 0f,
                                )
                            change.consume()
                            scope.launch {
                                offset.snapTo(
                                    when {
                                        next > 0f -> base + dx / 2.4f
                                        // Beyond the fully opened position the overshoot is
                                        // divided by 2.4. At 160px per slot with two actions, a
                                        // raw -344 settles at -320 + (-24 / 2.4) = -330.
                                        next < -widthPx * actions.size -> {
                                            -widthPx * actions.size + (next + widthPx * actions.size) / 2.4f
                                        }
                                        else -> next
                                    },
                                )
                            }
                        },
                        onDragEnd = {
                            val velocityX = velocity.calculateVelocity().x
                            val dragged = offset.value + (if (open) -widthPx else 0f)
                            if (boost != null && (model.swipeOpen == key || model.swipeOpen == null)) {
                                when {
                                    // A right swipe past 45% of one slot (72px at 160px) or a
                                    // fling faster than 700 px/s runs the boost.
                                    dragged > widthPx * 0.45f || velocityX > 700f -> {
                                        // The slot is claimed first so that done() sees this row
                                        // as the owner and clears it.
                                        model.swipeOpen = key
                                        done(boost.act)
                                        // Leaves the gesture so the trailing-side handling below
                                        // does not also run.
                                        return@detectHorizontalDragGestures
                                    }
                                }
                            }
                            scope.launch {
                                // A full swipe carries out the first action — never a stray flick.
                                when {
                                    // A full swipe needs 1.5 slots of travel (240px at 160px) or a
                                    // fling past 1,500 px/s, well beyond what opens the panel.
                                    full && (dragged < -widthPx * 1.5f || velocityX < -1_500f) -> {
                                        done(actions.first().act)
                                        return@launch
                                    }
                                    dragged < -widthPx * 0.45f || velocityX < -700f ->
                                        offset.animateTo(-widthPx * actions.size, tween(210))
                                    else -> offset.animateTo(0f, tween(210))
                                }
                                // Ownership follows where the row came to rest: open if it is
                                // still offset, free if it is back at zero.
                                model.swipeOpen =
                                    if (offset.value != 0f) {
                                        key
                                    } else {
                                        null
                                    }
                            }
                        },
                        onDragCancel = { scope.launch { offset.animateTo(0f, tween(160)) } },
                    )
                },
        ) {
            content()
        }
    }
}

@Composable
private fun color(tone: SwipeTone): Color =
    when (tone) {
        SwipeTone.AWAY -> Chief.colors.textSecondary
        SwipeTone.PIN -> Chief.colors.accent
        SwipeTone.READ -> Chief.colors.info
    }
