/*
 * Holds a reusable composable row-content lambda that renders the button label "Look again".
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val agentsAddLookAgain: @Composable RowScope.() -> Unit = {
    ButtonText("Look again")
}
