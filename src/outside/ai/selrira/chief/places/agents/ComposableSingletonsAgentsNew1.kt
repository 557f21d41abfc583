/*
 * Keeps one shared row-scoped lambda that renders the "Open agent" button label.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsAgentsNew1: @Composable RowScope.() -> Unit = @Composable { ButtonText("Open agent") }
