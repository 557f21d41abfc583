/*
 * Draws a machine's facts as small text lines in a column, one line for each entry from
 * ComputerWords.facts.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.FleetMachine
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** One line per fact about the machine. */
@Composable
private fun ColumnScope.FactsText(machine: FleetMachine, colors: Palette) {
    // An empty fact list draws nothing.
    for (fact in ComputerWords.facts(machine))
        ChiefText(fact, ChiefType.small, colors.text)
}
