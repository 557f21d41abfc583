/*
 * Holds four fixed composable lambdas, each drawing one ButtonText label inside a RowScope;
 * because they are vals on an object, every read returns the same lambda instance rather than a
 * new one.
 */
package ai.selrira.chief.places.stream

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsStreamEventDetailKt {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        ButtonText("Open in Caps")
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        ButtonText("Only this cap")
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        ButtonText("Open Chat")
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
        ButtonText("Revoke")
    }
}
