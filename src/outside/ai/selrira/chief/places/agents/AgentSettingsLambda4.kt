/*
 * Parameterless slot content that draws the LAPTOP icon through RowGlyph.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.runtime.Composable

internal val AgentSettingsLambda4: @Composable () -> Unit =
{ RowGlyph(ChiefIcon.LAPTOP) }
