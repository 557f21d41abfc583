package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

/** The value text of a setting row. */
@Composable
private fun SettingRowText(words: String, colors: Palette) {
  // Always uses the UI type style and the palette's text colour.
  ChiefText(words, ChiefType.ui, colors.text)
}
