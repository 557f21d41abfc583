/*
 * Composable wrapper that calls the stored body with the stored dropped flag.
 */
package ai.selrira.chief.theme

import androidx.compose.runtime.Composable

internal class ManageRowDroppedBody(val body: @Composable (Boolean) -> Unit, val dropped: Boolean) {
    @Composable
    operator fun invoke() {
        body(dropped)
    }
}
