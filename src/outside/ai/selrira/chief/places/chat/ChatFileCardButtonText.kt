package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Draws a file card's button label, showing the name or a loading text while saving is true;
 * because the state is read during composition, the label recomposes when saving changes.
 */
class ChatFileCardButtonText(
    private val name: String,
    private val colors: Palette,
    private val saving: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        ChiefText(
            if (saving.value) "Loading original…" else name,
            ChiefType.ui,
            colors.text,
        )
    }
}
