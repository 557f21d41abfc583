package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** Action cards start compact: one title line and up to three body lines, with a
 *  `More` toggle that grows the card to its full detail. The toggle only appears
 *  when there is something more to see. */
@Composable
fun CompactBody(
    card: Card,
    expanded: Boolean,
    onToggle: () -> Unit,
    trail: @Composable () -> Unit,
) {
    val colors = Chief.colors
    // Both overflow flags are keyed on card.id, so a different card reusing this slot starts
    // unclipped instead of inheriting the previous card's toggle.
    val explanation = remember(card.id) { mutableStateOf(false) }
    val overflows = remember(card.id) { mutableStateOf(false) }
    // A blank body counts as absent, so it draws no empty line and can never show the toggle.
    val body = card.body?.ifBlank { null }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.S4),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ChiefText(
            card.title,
            ChiefType.heading.at(17f),
            colors.text,
            maxLines = if (expanded) Int.MAX_VALUE else 1,
            onOverflow = { explanation.value = it },
        )
        if (body != null) ChiefText(
            body,
            ChiefType.body.at(15f),
            colors.text,
            maxLines = if (expanded) Int.MAX_VALUE else 3,
            onOverflow = { overflows.value = it },
        )
        // The toggle stays visible while expanded, because at unlimited lines nothing overflows
        // and the flags would otherwise hide `Less`. When compact, it shows only if the title or
        // body was clipped.
        if (expanded || explanation.value || overflows.value) {
            Box(
                Modifier.heightIn(min = Tokens.Size.Target)
                    .clickable(role = Role.Button, onClick = onToggle),
                contentAlignment = Alignment.CenterStart,
            ) {
                ChiefText(
                    if (expanded) "Less" else "More",
                    ChiefType.small,
                    colors.accentText,
                )
            }
        }
        CardFactLines(card)
        trail()
    }
}

@Composable
fun CardFactLines(card: Card) {
    val c = Chief.colors
    val uriHandler = LocalUriHandler.current
    val about = card.about
    val sender = card.sender?.line
    // Returns before emitting anything, so an empty Column doesn't take an extra 2.dp gap in the
    // parent's spacing.
    if (about == null && card.dueAt == null && sender == null) return
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.S1), horizontalAlignment = Alignment.Start) {
        // "About" is the quiet source line: what this card was pulled from. When it
        // carries a Gmail link, tapping it opens that link.
        if (about != null) {
            val gmailUrl = about.gmailUrl
            val words = about.words ?: "Open in Gmail"
            val link = if (gmailUrl != null) {
                // Keyed on handler and URL, so the click lambda stays stable across recompositions
                // and follows a new link.
                val open = remember(uriHandler, gmailUrl) { { uriHandler.openUri(gmailUrl) } }
                Modifier.clickable(role = Role.Button, onClick = open)
            } else Modifier
            ChiefText(
                words,
                ChiefType.small,
                if (gmailUrl != null) c.accentText else c.textSecondary,
                link,
            )
        }
        card.dueAt?.let { ChiefText(CardWords.due(it), ChiefType.small, c.textSecondary) }
        if (sender != null) ChiefText(sender, ChiefType.small, c.textMuted)
    }
}
