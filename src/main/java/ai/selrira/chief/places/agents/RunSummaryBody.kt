/*
 * Renders a run summary with no state of its own: the caller passes in both the palette and the
 * text, and nothing is loaded or remembered here.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * The run's `summary` text as body text inside a full-width padded card.
 */
@Composable
fun RunSummaryBody(colors: Palette, summary: String) {
    // Padding comes after chiefCard in the modifier chain, so the s4 space insets the content
    // within whatever chiefCard adds rather than around it.
    Column(
        modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // There is no trimming or fallback, so an empty summary goes straight to ChiefText.
        ChiefText(summary, ChiefType.body, colors.text)
    }
}
