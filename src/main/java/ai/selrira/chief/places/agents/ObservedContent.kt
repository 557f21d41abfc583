/*
 * Renders a run's observed output as a sunken, bordered, full-width column. It takes its lines
 * from RunWords.observed and its colours from the palette it is given.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentRunDetail
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The card body: one mono line per observed line of the run. */
class ObservedContent(private val colors: Palette, private val shape: RoundedCornerShape, private val detail: AgentRunDetail) {
    @Composable
    fun Content() {
        // The same shape goes to both background and border, so the fill and the hairline follow
        // the same corners. Padding comes last, so it insets the text inside the border.
        Column(
            Modifier.fillMaxWidth().background(colors.sunken, shape)
                .border(Tokens.Border.hairline, colors.line, shape).padding(Tokens.Space.s4),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // If observed returns no lines, the padded empty frame still shows.
            RunWords.observed(detail).forEach { ChiefText(it, ChiefType.mono, colors.text) }
        }
    }
}
