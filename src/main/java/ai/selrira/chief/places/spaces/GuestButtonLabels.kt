/*
 * Holds button-content lambdas for guest actions; each one draws a single fixed label with
 * ButtonText inside a RowScope.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object GuestButtonLabels {
    internal var letIn: @Composable RowScope.() -> Unit = {
        ButtonText("Let in")
    }

    internal var notNow: @Composable RowScope.() -> Unit = {
        ButtonText("Not now")
    }

    internal var removeGuest: @Composable RowScope.() -> Unit = {
        ButtonText("Remove")
    }

    /**
     * Shows the same text as removeGuest but is a separate var, so reassigning one leaves the
     * other unchanged.
     */
    internal var removeAgent: @Composable RowScope.() -> Unit = {
        ButtonText("Remove")
    }
}
