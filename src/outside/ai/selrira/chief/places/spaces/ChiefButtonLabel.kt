/*
 * Chooses the refresh button's text from the failure state, offering a retry whenever a failure
 * message is set.
 */
package ai.selrira.chief.places.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.ChiefButtonLabel(failure: MutableState<String?>) {
    Text(if (failure.value != null) "Try again" else "Refresh")
}
