/*
 * Labels the enable toggle: "Turn off" when `enabled` is true, otherwise "Enable", drawn as
 * ButtonText inside a row.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class EnableToggleText(
    private val enabled: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        ButtonText(if (enabled) "Turn off" else "Enable")
    }
}
