/*
 * Provides the Cancel and Save labels for photo views as shared composable RowScope lambdas, each
 * drawing one ButtonText.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsYourPhotoViews {
    internal val lambda1: @Composable RowScope.() -> Unit =
        @Composable { ButtonText("Cancel") }

    internal val lambda2: @Composable RowScope.() -> Unit =
        @Composable { ButtonText("Save") }
}
