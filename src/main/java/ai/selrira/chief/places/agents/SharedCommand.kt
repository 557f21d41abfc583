/*
 * Shows one shell command string in the monospace style and the palette's main text colour.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

/** A shell command, in monospace. */
@Composable
private fun SharedCommand(command: String, colors: Palette) {
    ChiefText(command, ChiefType.mono, colors.text)
}
