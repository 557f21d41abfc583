/*
 * Draws sheet text in body style using the palette's text color.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

@Composable
internal fun UnderWaySheetText(text: String, colors: Palette) {
    ChiefText(text, ChiefType.body, colors.text)
}
