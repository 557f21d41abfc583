package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapHandOver
import ai.selrira.chief.client.places.UseEvent
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

/**
 * One size shared by the loading box in CardCode.
 */
val QR_SIZE = Tokens.Size.qrPhone

/** A cap's card: its header, the code section for made caps, its side actions and its foot.
 *  A code that is no longer live never shows its QR. */
@Composable
fun CapCard(
    item: CapItem,
    handOver: CapsPart<CapHandOver>,
    list: List<UseEvent>?,
    note: String?,
    revoke: () -> Unit,
    remove: () -> Unit,
) {
    val c = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.lg)
    val space = Tokens.Space
    Column(
        modifier = Modifier
            .fillMaxWidth() // open the card's full width
            .clip(shape) // soften the card's corners
            .background(c.surface) // fill the card with its surface
            .border(Tokens.Border.hairline, c.line, shape), // draw the card's hairline border
    ) {
        CardHead(item)
        Column(
            modifier = Modifier
                .fillMaxWidth() // open the card's full width
                .padding(start = space.s5, end = space.s5, bottom = space.s5), // gutters below the header
            verticalArrangement = Arrangement.spacedBy(space.s5),
        ) {
            // Only made caps get the code section, and only when handed over by link or no longer live.
            if (item.kind == CapItem.Kind.MADE && (item.byLink || !item.state.isLive())) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CardCode(item, handOver) }
            }
            // Side actions show for every cap, whatever its kind or state.
            CardSide(item, handOver, list, revoke, remove)
        }
        // The foot sits outside the padded column, so the s5 gutters do not apply to it.
        CardFoot(item, list, note)
    }
}

@Composable
fun CardCode(item: CapItem, handOver: CapsPart<CapHandOver>) {
    val c = Chief.colors

    // A spent code only says that it no longer works.
    if (!item.state.isLive()) {
        CapVoidTile(ChiefIcon.CLOSE, "This code no longer works.")
        return
    }

    when (handOver) {
        is CapsPart.Ready -> {
            // The cast expects the ready value to be a CapHandOver; any other type throws
            // ClassCastException here.
            val png = (handOver.ready as CapHandOver).qrPng
            if (png != null) QRTile(png, "QR code for ${item.title}", item.title)
            // Without a QR image the card points to the link instead.
            else CapVoidTile(ChiefIcon.QR, "Its QR code didn't come with its link. Copy the link instead.")
        }
        is CapsPart.Failed -> {
            CapVoidTile(ChiefIcon.ALERT, "Its link couldn't be read. ${handOver.error.message}")
        }
        else -> {
            // Any other hand-over state shows a spinner while the QR loads, in a box of QR_SIZE.
            Box(
                Modifier
                    .size(QR_SIZE)
                    .background(c.sunken, RoundedCornerShape(Tokens.Radius.sm))
                    .semantics { contentDescription = "Loading QR code" },
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(Modifier.size(18.dp), color = c.textSecondary, strokeWidth = 2.dp)
            }
        }
    }
}
