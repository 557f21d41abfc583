/*
 * Draws a menu choice's words in the ui type style, in muted text colour when the choice is
 * disabled.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

@Composable
private fun AgentsMenuChoiceText(words: String, enabled: Boolean, colors: Palette) {
    ChiefText(words, ChiefType.ui, if (enabled) colors.text else colors.textMuted)
}
