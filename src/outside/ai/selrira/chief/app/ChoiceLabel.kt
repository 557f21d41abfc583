/*
 * Draws one choice's label in the palette's text color, in a stronger style when it is the
 * selected choice.
 */
package ai.selrira.chief.app

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

class ChoiceLabel(private val label: String, private val value: String, private val selected: String, private val colors: Palette) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The strings are compared by content, so a value equal to selected gets uiStrong and any
        // other value gets ui.
        ChiefText(label, if (value == selected) ChiefType.uiStrong else ChiefType.ui, colors.text)
    }
}
