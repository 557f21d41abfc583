package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

// Header menu label for the chapters & working memory entry.
class ChaptersLabel(private val colors: Palette) : @Composable () -> Unit {
    /**
     * Text colour comes from the palette given at construction, not from Chief.colors.
     */
    @Composable override fun invoke() {
        ChiefText("Chapters & working memory", ChiefType.ui, colors.text)
    }
}
