/*
 * Draws one string as a row title with a fixed style, text colour, line limit and layout callback;
 * ManageRowFlipName uses it inside Flip.
 */
package ai.selrira.chief.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextLayoutResult

internal class ManageRowFlipNameText(
    val titleStyle: TypeStyle,
    val colors: Palette,
    val titleLines: Int,
    val titleCut: (TextLayoutResult) -> Unit,
) {
    @Composable
    operator fun invoke(it: String) {
        ChiefText(it, titleStyle, colors.text, maxLines = titleLines, onTextLayout = titleCut)
    }
}
