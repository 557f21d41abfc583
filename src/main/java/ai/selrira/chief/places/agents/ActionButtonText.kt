/*
 * Private row-scoped composable that shows an action button's title by handing it straight to
 * ButtonText.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ActionButtonText(title: String) {
    ButtonText(title)
}
