/*
 * Lays the composer's text field out in a top-start Box, with the muted single-line placeholder
 * drawn underneath it whenever the composer's draft is empty.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

// Decoration around the text field: shows the placeholder while the draft is empty.
class ChatComposerPlaceholderContent(
    private val composer: ChatThread.Composer,
    private val placeholder: String,
    private val colors: Palette,
) : @Composable (@Composable () -> Unit) -> Unit {
    @Composable
    override fun invoke(inner: @Composable () -> Unit) {
        Box(contentAlignment = Alignment.TopStart) {
            if (composer.draft.isEmpty()) {
                ChiefText(placeholder, ChiefType.body, colors.textMuted, maxLines = 1)
            }
            // Called after the placeholder so the field is drawn on top of it, and called in every
            // case so the field is still shown whether or not the draft is empty.
            inner()
        }
    }
}
