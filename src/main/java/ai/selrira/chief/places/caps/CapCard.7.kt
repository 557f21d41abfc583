package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.UseEvent
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BoxWithConstraints
import ai.selrira.chief.guard.Dialog
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.time.Instant

/**
 * left should lie in 0..1, since the filled width is left times the track width.
 */
fun DrawScope.drawCapTimerBars(palette: Palette, gone: Boolean, left: Double) {
    val w = size.width

    // The track, then the share left, in the warning or the success colour.
    drawRect(color = palette.sunken)
    drawRect(
        color = if (gone) palette.warning else palette.success,
        size = Size(width = left.toFloat() * w, height = size.height),
    )

    // Eleven notches split the track into twelve.
    val notches = 12
    // Each notch ends on a twelfth boundary. At a width of 240 the boundaries fall at 20, 40 and
    // on to 220, and each 2dp notch is drawn just left of one.
    for (i in 1 until notches) {
        drawRect(
            color = palette.surface,
            topLeft = Offset(x = w * i / notches - 2.dp.toPx(), y = 0f),
            size = Size(width = 2.dp.toPx(), height = size.height),
        )
    }
}

private fun SemanticsPropertyReceiver.readingCodeSemantics() {
    contentDescription = "Reading its QR code"
}

internal fun qrTileSubtitle() = "a QR code says what it is"

internal fun qrTileFullScreenSubtitle() = "a code shown full screen names what it is for"

internal fun qrTileOpenState() = mutableStateOf(false)

internal fun qrTileOpen(state: MutableState<Boolean>) {
    state.value = true
}

internal fun qrTileDescription(title: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = title
}

internal fun qrTileClose(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * The code, alone and large, at full brightness. A single tap takes it away.
 */
@Composable
fun QRFullScreen(bitmap: ImageBitmap, title: String, onClose: () -> Unit) {
    val status = remember { { "a code shown full screen names what it is for" } }
    // The title must not be empty, since the screen is announced by it.
    pre(title.isNotEmpty(), status)

    // The dialog drops the platform width and window insets, so it covers the whole screen.
    // systemBarsPadding then keeps the content clear of the bars.
    Dialog(
        onDismissRequest = onClose,
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
    ) {
        FullBrightness()
        val paper = Chief.colors.qrPaper
        val ink = Chief.colors.qrInk
        val overlay =
            Modifier
                .fillMaxSize()
                .background(paper)
                .systemBarsPadding()
                .clickable(
                    role = Role.Button,
                    onClickLabel = "Close the code",
                    onClick = onClose,
                )
        // Keyed on title, so a new title rebuilds the description.
        val describeScreen: SemanticsPropertyReceiver.() -> Unit =
            remember(title) { { contentDescription = "The QR code for " + title + ", full screen" } }
        BoxWithConstraints(modifier = overlay.semantics(properties = describeScreen)) { QRFullScreenContent(onClose, bitmap, title, ink) }
    }
}

internal fun fullBrightnessNote() = "full brightness is asked for from inside a dialog"

internal fun capTimerSubtitle() = "a share of its time"

/**
 * The plain facts about a cap item, as rows.
 */
internal fun facts(item: CapItem, all: List<UseEvent>?, now: Instant): List<CapFactValue> {
    val rows = mutableListOf<CapFactValue>()

    // Held items show only when and where they were kept, with no expiry or turns. The Used row
    // below still applies to every kind.
    if (item.kind == CapItem.Kind.HELD) {
        item.keptAt?.let { rows += CapFactValue("Kept", CapsTime.moment(it)) }
        item.who?.let { rows += CapFactValue("Points at", it) }
    } else {
        when (item.state) {
            CapState.REVOKED -> rows += CapFactValue("Revoked", "Its link no longer works")
            CapState.EXPIRED ->
                rows += CapFactValue("Expired", item.expiresAt?.let(CapsTime::moment) ?: "Its time is up")

            else -> {
                val end = item.expiresAt
                if (end != null) {
                    // A null list is read as empty, so madeAt sees no items.
                    val issued = CapsModel.madeAt(all.orEmpty())
                    // left is a share of the span from issue to expiry, so it needs both ends.
                    val left =
                        if (issued != null && end.isAfter(issued)) {
                            (
                                java.time.Duration
                                    .between(now, end)
                                    .seconds.toDouble() /
                                    java.time.Duration
                                        .between(issued, end)
                                        .seconds.toDouble()
                            ).coerceIn(0.0, 1.0)
                        } else {
                            // With no issue time, or an issue time not before expiry, the row
                            // carries no share.
                            null
                        }
                    // The bar share is seconds to expiry over seconds from issue to expiry,
                    // clamped to 0..1. For example, issued at 0s, ending at 100s and read at 25s
                    // gives 75/100 = 0.75; reading after the end gives 0.
                    rows += CapFactValue("Expires", CapsTime.ahead(end, now), left = left)
                } else {
                    val forever = if (item.kind == CapItem.Kind.MADE) "Never; until you revoke it" else "No expiry"
                    rows += CapFactValue("Expires", forever)
                }

                item.turnsLeft?.let { rows += CapFactValue("Turns", "${CapsWords.count(it.toInt(), "turn")} left") }
            }
        }
    }

    // Zero uses reads "Not yet" instead of a count.
    item.uses?.let { u ->
        rows += CapFactValue("Used", if (u.toInt() == 0) "Not yet" else CapsWords.count(u.toInt(), "time"))
    }
    return rows
}
