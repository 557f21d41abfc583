package ai.selrira.chief.places.world

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

// The entry for the current mode is drawn in the strong style.
@Composable
fun ViewMenuText(words: String, lens: String, mode: String, colors: Palette) {
    // Only an exact, case-sensitive match of lens and mode selects the strong style.
    ChiefText(words, if (lens == mode) ChiefType.uiStrong else ChiefType.ui, colors.text)
}
