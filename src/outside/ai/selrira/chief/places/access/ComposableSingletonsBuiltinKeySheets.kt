/*
 * Keeps two button labels, one for copying a link and one for cancelling, as single shared blocks
 * that fill a button's row content.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object `ComposableSingletons$BuiltinKeySheetsKt` {

    internal val lambda_1: @Composable RowScope.() -> Unit = {
        ButtonText("Copy its link")
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        ButtonText("Cancel")
    }
}
