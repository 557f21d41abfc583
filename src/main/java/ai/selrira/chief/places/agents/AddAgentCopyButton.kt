/*
 * Supplies the "Copy" label as RowScope content, the shape a Compose Button's content slot
 * expects.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val AddAgentCopyButton: @Composable RowScope.() -> Unit = { ButtonText("Copy") }
