/*
 * Parameterless slot content that draws the PEN icon through RowGlyph.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.runtime.Composable

internal val AgentSettingsLambda6: @Composable () -> Unit =
{ RowGlyph(ChiefIcon.PEN) }
