/*
 * Holds shared, reassignable composable lambdas: three draw nothing, and four each draw one fixed
 * button label with ButtonText inside a RowScope.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSpaceBringInKt {
    internal var lambda_1: @Composable RowScope.() -> Unit = {
        Unit
    }

    /**
     * Unlike the others, it has no RowScope receiver, so it fits content slots typed as plain
     * composable lambdas.
     */
    internal var lambda_2: @Composable () -> Unit = {
        Unit
    }

    internal var lambda_3: @Composable RowScope.() -> Unit = {
        Unit
    }

    internal var lambda_4: @Composable RowScope.() -> Unit = {
        ButtonText("Make a link")
        Unit
    }

    internal var lambda_5: @Composable RowScope.() -> Unit = {
        ButtonText("Let in")
        Unit
    }

    internal var lambda_6: @Composable RowScope.() -> Unit = {
        ButtonText("Not now")
        Unit
    }

    internal var lambda_7: @Composable RowScope.() -> Unit = {
        ButtonText("Invite")
        Unit
    }
}
