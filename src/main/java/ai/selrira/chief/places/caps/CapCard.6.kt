package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapHandOver
import ai.selrira.chief.client.places.UseEvent
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Canvas
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.time.Instant

/** The header: kind, state pill, title, and who made it or what it is for. */
@Composable
fun CardHead(item: CapItem) {
    val c = Chief.colors
    val maker = when (item.kind) {
        // A made cap with no goal gives null, so the header shows no second line.
        CapItem.Kind.MADE -> item.goal?.let { "The goal: $it" }
        CapItem.Kind.HELD -> "Someone else made it; Chief keeps its link for you."
    }
    Column(
        Modifier.fillMaxWidth().padding(Tokens.Space.s5),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically) {
            Eyebrow(if (item.kind == CapItem.Kind.HELD) "Held cap" else "Cap")
            // A state with no card badge leaves the eyebrow alone on this row.
            item.state.cardBadge?.let { StatePill(it.first, it.second) }
        }
        ChiefText(item.title, ChiefType.heading.at(24f), c.text)
        maker?.let { ChiefText(it, ChiefType.small.at(15f), c.textSecondary) }
    }
}

/**
 * The side of the card: its facts, what it can do, who it is for, and its actions.
 */
@Composable
fun CardSide(
    item: CapItem,
    part: CapsPart<CapHandOver>,
    people: List<UseEvent>?,
    onSend: () -> Unit,
    onRevokeAll: () -> Unit,
) {
    val c = Chief.colors
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
    ) {
        // The cap's facts, as of now.
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4)) {
            // The clock is read only when this recomposes, so time-based facts keep their values
            // until something else redraws the card.
            facts(item, people, Instant.now()).forEach { CapFact(it) }
        }

        // What the cap can do; nothing renders when it has no abilities.
        if (item.abilities.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item.abilities.forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        ChiefIconView(
                            row.icon,
                            tint = c.accentText,
                            size = 18.dp,
                            modifier = Modifier.padding(top = 1.dp),
                        )
                        // An ability that changes something gets the suffix appended to its own
                        // text.
                        ChiefText(
                            row.text + if (row.changes) " · changes something" else "",
                            ChiefType.small.at(14.5f),
                            c.text,
                        )
                    }
                }
            }
        }

        // Who it is given to, while it is live.
        if (item.givenTo.isNotEmpty() && item.state.isLive()) {
            // Several recipients are joined with semicolons, so two read "For A; B".
            ChiefText("For ${item.givenTo.joinToString("; ")}",
                ChiefType.small.at(14.5f), c.textSecondary)
        }

        CardActions(item, part, onSend, onRevokeAll)
    }
}

/** The draining-battery strip; the reading is a 0..1 fraction. */
@Composable
fun CapTimer(fraction: Double, expired: Boolean) {
    // A reading outside 0..1 fails here instead of drawing a fill that is wider than the strip or
    // has negative width.
    pre(fraction in 0.0..1.0) { "CapTimer takes a 0..1 reading." }
    val c = Chief.colors
    Canvas(
        Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
    ) {
        // Redrawn when the palette changes, so it always uses the current colors.
        drawRect(c.textSecondary.copy(alpha = 0.2f))
        // The fill is the strip width times the fraction, so 0.25 on a 200 px strip fills 50 px
        // from the left. An expired timer keeps its fill but draws it in the secondary color.
        drawRect(
            if (expired) c.textSecondary else c.accentText,
            size = size.copy(width = size.width * fraction.toFloat()),
        )
    }
}
