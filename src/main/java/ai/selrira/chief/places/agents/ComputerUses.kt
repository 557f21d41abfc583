/*
 * Renders, for a computer that has reported, a card with a disclosure listing what its assistant
 * found. FoundHere reads the clock once and hands each harness to FoundRow. FoundRow stacks the
 * harness label, a line from FoundWords and the harness path when there is one. A report time
 * follows when AgentsPlaceApi.time yields one for reportedAt.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.MachineAssistant
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import java.time.Instant

/**
 * What the local assistant's tools found on a computer that has reported, expanded
 * inline.
 */
@Composable
internal fun FoundHere(a: MachineAssistant) {
    // The card is only for a computer whose hasReported is true, and this is checked before
    // anything is drawn.
    pre(a.hasReported) { "a computer that reported" }
    val colors = Chief.colors
    // Read the clock once for the whole card.
    val now = Instant.now()
    AgentsCard {
        // The count comes from harnesses.size, so an empty list shows "(0)" together with the
        // "Nothing found." line.
        AgentsDisclosure("Found on this computer (${a.harnesses.size})") {
            if (a.harnesses.isEmpty()) {
                ChiefText("Nothing found.", ChiefType.small, colors.textSecondary)
            }
            for (harness in a.harnesses) FoundRow(harness)
            // When the computer reported, if it said.
            AgentsPlaceApi.time(a.reportedAt)?.let { reported ->
                ChiefText(
                    "Reported ${AgentsWords.time(reported, now)}.",
                    ChiefType.small,
                    colors.textMuted,
                )
            }
        }
    }
}

/**
 * Draws one harness as a column of two or three lines, 2 dp apart.
 */
@Composable
private fun FoundRow(harness: MachineAssistant.Harness) {
    val colors = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        ChiefText(harness.label, ChiefType.compact, colors.text)
        ChiefText(FoundWords.found(harness), ChiefType.small, colors.textSecondary)
        // The mono path line appears only when path is non-null.
        harness.path?.let { path -> ChiefText(path, ChiefType.mono, colors.textMuted) }
    }
}
