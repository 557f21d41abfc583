/*
 * Holds one fixed string and a palette so that its composable draws the string as body-type text
 * in the palette's text color.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

internal class SpaceProjectLabel(private val text: String, private val colors: Palette) {
    @Composable
    fun Label() = ChiefText(text, ChiefType.body, colors.text)
}
