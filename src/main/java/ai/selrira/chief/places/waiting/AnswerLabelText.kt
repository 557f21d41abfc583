/*
 * Draws a plain label string as ChiefText in the ui type style with the theme's main text color.
 */
package ai.selrira.chief.places.waiting

import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.runtime.Composable

@Composable
private fun AnswerLabelText(label: String) {
    ChiefText(
        text = label, style = ChiefType.ui,
        color = Chief.colors.text
    )
}
