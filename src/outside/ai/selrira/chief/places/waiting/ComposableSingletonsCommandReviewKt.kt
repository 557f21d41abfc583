/*
 * Two RowScope lambdas, each drawing one fixed ButtonText label, are held as object vals, so each
 * is created once and reused on every read.
 */
package ai.selrira.chief.places.waiting

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Shared composable content for the command review button labels.
 */
internal object ComposableSingletonsCommandReviewKt {

    internal val `lambda-1`: @Composable (RowScope.() -> Unit) = {
        ButtonText("Allow")
    }

    internal val `lambda-2`: @Composable (RowScope.() -> Unit) = {
        ButtonText("Deny")
    }
}
