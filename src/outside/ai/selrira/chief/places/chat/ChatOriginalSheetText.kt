/*
 * Holds a string and a palette, and draws that string through ChiefText when the instance is
 * called like a composable function.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

/** Single muted mono line in the original-record sheet. */
@Suppress("ktlint:standard:function-naming")
class ChatOriginalSheetText(
    val text: String,
    val colors: Palette
) {
    @Composable
    operator fun invoke() {
        // maxLines = 1 keeps the text to one line, however long it is.
        ChiefText(text, ChiefType.mono.at(11.5f), colors.textMuted, maxLines = 1)
    }
}
