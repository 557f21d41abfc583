package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapOffer
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

/** Bordered offer box: its summary, then what it does and what it limits. */
@Composable
internal fun OfferSection(
    title: String,
    offer: CapOffer,
    /* Lines of [offer] not found in this one are marked with the [pillOnChange] pill. */
    matched: CapOffer,
    pillOnChange: String?,
    pillTone: PillTone,
) {
    val colors = Chief.colors
    // Does and limits of the matched offer are pooled, so a line that moved between the two lists
    // still counts as matched and gets no pill.
    val matchedLines = (matched.does + matched.limits).toSet()
    Column(
        Modifier
            .fillMaxWidth()
            .chiefCard(colors)
            .padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        // Marked as a heading so screen readers can jump between sections.
        ChiefText(title, ChiefType.subheading.at(15.5f), colors.text, modifier = Modifier.semantics { heading() })
        // An empty summary is skipped.
        if (offer.summary.isNotEmpty()) ChiefText(offer.summary, ChiefType.body.at(15f), colors.textSecondary)
        // A line gets the pill only when it is absent from the matched offer; if pillOnChange is
        // null, no line shows a pill.
        offer.does.forEach { OfferLine(it, ChiefIcon.CHECK, if (it in matchedLines) null else pillOnChange, pillTone) }
        offer.limits.forEach { OfferLine(it, ChiefIcon.LOCK, if (it in matchedLines) null else pillOnChange, pillTone) }
    }
}

/** One offer line: icon, text and an optional pill. */
@Composable
internal fun OfferLine(text: String, icon: ChiefIcon, changedPill: String?, pillTone: PillTone) {
    val colors = Chief.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // With top alignment, this padding keeps the icon level with the first line of text when
        // the text wraps.
        ChiefIconView(icon, colors.textSecondary, Tokens.Size.iconSmall, modifier = Modifier.padding(top = 2.dp))
        // The weight gives the text the width left over, so long lines wrap and the pill stays at
        // the row's end.
        ChiefText(text, ChiefType.small, colors.text, modifier = Modifier.weight(1f))
        if (changedPill != null) StatePill(changedPill, pillTone)
    }
}

/** Full-width hairline in the line colour. */
@Composable
internal fun Divider() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(Tokens.Border.hairline)
            .background(Chief.colors.line)
    )
}

/** Says where a change came from: the agent's ask or the person's own words; null when there are no words. */
internal fun changeFrom(words: String?, asked: Boolean): String? =
    words?.let { (if (asked) "Your agent asked: \u201c" else "Changed from your words: \u201c") + it + "\u201d." }
