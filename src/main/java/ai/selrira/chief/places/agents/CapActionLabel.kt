/*
 * Labels the cap action button, switching to a reconnect prompt when the caller reports the cap as
 * waiting.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CapActionLabel(waiting: Boolean) {
    ButtonText(if (waiting) "Reconnect" else "Open the cap")
}
