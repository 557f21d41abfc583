/*
 * Picks which full-width, danger-styled button to show. When made is true the button calls revoke,
 * and otherwise it calls remove. Each branch uses its own shared content lambda, and both buttons
 * stay enabled, so the modifier only affects layout.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class DangerActionButton(
    private val made: Boolean,
    private val revoke: () -> Unit,
    private val remove: () -> Unit,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(modifier: Modifier) {
        if (made) {
            ChiefButton(
                onClick = revoke,
                kind = ButtonKind.DANGER,
                fill = true,
                enabled = true,
                modifier = modifier,
                content = `ComposableSingletons$CapCardKt`.lambda_2,
            )
        } else {
            // Same styling as the branch above; only the callback and the content differ.
            ChiefButton(
                onClick = remove,
                kind = ButtonKind.DANGER,
                fill = true,
                enabled = true,
                modifier = modifier,
                content = `ComposableSingletons$CapCardKt`.lambda_3,
            )
        }
    }
}
