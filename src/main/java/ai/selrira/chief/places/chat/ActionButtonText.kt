package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Label of the group name sheet's action button. */
@Composable
fun RowScope.ActionButtonText(actTitle: String) {
    // The RowScope receiver means this can only be called inside a Row.
    ButtonText(actTitle)
}
