package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The copy button's label: "Copied" once the link has been copied.
 */
@Composable
fun RowScope.ShareTheLinkCopyLabel(copied: MutableState<Boolean>) {
    // Reading copied.value here recomposes the label whenever the flag changes.
    ButtonText(if (copied.value) "Copied" else "Copy the link")
}
