/*
 * Chooses how to draw a row title: through Flip, which passes strings to ManageRowFlipNameText, or
 * as plain ChiefText. Both branches share style, text colour, line limit and titleCut, so
 * truncation looks the same.
 */
package ai.selrira.chief.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextLayoutResult

/** A row's title, animated with Flip when asked to. */
internal class ManageRowFlipName(
    val flipTitle: Boolean,
    val title: String,
    val titleStyle: TypeStyle,
    val colors: Palette,
    val titleLines: Int,
    val titleCut: (TextLayoutResult) -> Unit,
) {
    @Composable
    operator fun invoke() {
        if (flipTitle) {
            Flip(title) {
                ManageRowFlipNameText(titleStyle, colors, titleLines, titleCut)(it)
            }
        } else {
            ChiefText(title, titleStyle, colors.text, maxLines = titleLines, onTextLayout = titleCut)
        }
    }
}
