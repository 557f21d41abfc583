/*
 * Shows the draft's words as text in the UI type style and the palette's text color.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

@Composable
fun spaceDraftWords(words: String, colors: Palette) {
    ChiefText(
        words,
        style = ChiefType.ui,
        color = colors.text,
    )
}
