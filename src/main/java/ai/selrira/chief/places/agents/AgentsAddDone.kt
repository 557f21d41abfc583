/*
 * Holds a reusable composable row-content lambda that renders the button label "Done".
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val agentsAddDone: @Composable RowScope.() -> Unit = {
    ButtonText("Done")
}
