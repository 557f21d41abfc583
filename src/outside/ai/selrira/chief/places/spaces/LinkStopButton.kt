/*
 * Button that confirms stopping the share link: a click first clears the caller's stopping flag,
 * then passes ShareChange.Stop to the change callback.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.theme.Palette

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Confirms stopping the share link.
@Composable
internal fun LinkStopButton(
    stopping: MutableState<Boolean>,
    change: (SpacesModel.ShareChange) -> Unit,
    colors: Palette,
) {
    TextButton(
        onClick = {
            stopping.value = false
            change(SpacesModel.ShareChange.Stop)
        },
    ) {
        // The danger colour sets this destructive action apart.
        Text("Stop link", color = colors.danger)
    }
}
