/*
 * Parameterless slot content that draws the CLOCK icon through RowGlyph.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.runtime.Composable

internal val AgentSettingsLambda5: @Composable () -> Unit =
{ RowGlyph(ChiefIcon.CLOCK) }
