/*
 * Renders a text button that uses CancelLabel as its content. A click only sets the shared
 * renaming flag to false, and whatever reads that flag closes the dialog.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The rename dialog's cancel button: it closes the dialog.
 */
internal class RenameButton(val renaming: MutableState<Boolean>, val colors: Palette) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = { renaming.value = false },
            content = CancelLabel(colors),
        )
    }
}
