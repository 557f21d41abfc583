/*
 * Renders the fixed heading "Capabilities to reuse" in the strong UI style and the palette's text
 * colour.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

@Composable private fun CapabilitiesTitle(colors: Palette) =
    ChiefText("Capabilities to reuse", ChiefType.uiStrong, colors.text)
