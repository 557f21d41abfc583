/*
 * Composable dialog heading in the subheading style and the palette's main text colour.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

private class FileAllDialogHeader(private val n: Int, private val colors: Palette) {
    @Composable
    operator fun invoke() {
        // The count goes into the text, so n = 5 reads "File all 5 under…".
        ChiefText("File all $n under…", ChiefType.subheading, colors.text)
    }
}
