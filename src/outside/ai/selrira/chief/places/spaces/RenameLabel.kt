package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the rename dialog's confirm button, in the accent text color. */
internal class RenameLabel(val colors: Palette) : @Composable RowScope.() -> Unit {
    /**
     * The RowScope receiver comes from the button's content slot, and this label never uses it.
     */
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Rename", color = colors.accentText)
    }
}
