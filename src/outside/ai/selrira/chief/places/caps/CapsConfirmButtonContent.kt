/*
 * Button content that shows a small danger-coloured spinner before the action label while acting
 * is true, and only the label otherwise. It implements a composable RowScope function type, so an
 * instance can be passed directly as a button's content.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class CapsConfirmButtonContent(
    private val acting: Boolean,
    private val colors: Palette,
    private val action: String,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(chiefButton: RowScope) {
        if (acting) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = colors.danger,
                strokeWidth = 2.dp,
            )
        }
        // The label shows in both states, so the text does not change while acting.
        ButtonText(action)
    }
}
