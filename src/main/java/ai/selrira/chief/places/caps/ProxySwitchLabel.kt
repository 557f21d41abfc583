/*
 * Shows the proxy switch button text, "Switching…" while busy and "Turn off" otherwise.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ProxySwitchLabel(
    busy: Boolean,
) { ButtonText(if (busy) "Switching…" else "Turn off") }
