/*
 * Gives the rename dialog a text button that runs the caller's close callback when clicked.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

/** Cancel: closes the dialog. */
@Composable
internal fun RenameDiscussionCancelButton(close: () -> Unit, colors: Palette) {
    TextButton(onClick = close) {
        // The label needs the RowScope that TextButton's content provides.
        CancelButtonLabel(colors)
    }
}
