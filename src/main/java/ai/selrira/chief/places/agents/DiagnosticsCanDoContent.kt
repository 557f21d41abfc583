/*
 * Renders each of the computer's canDo entries as a small text row in the enclosing column, using
 * the palette's text colour.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class DiagnosticsCanDoContent(private val computer: ComputerView, private val colors: Palette) {
    @Composable
    operator fun ColumnScope.invoke() {
        // An empty list still shows one row, "Browser: unknown", so the section is never blank.
        for (line in computer.canDo.ifEmpty { listOf("Browser: unknown") }) {
            ChiefText(line, ChiefType.small, colors.text)
        }
    }
}
