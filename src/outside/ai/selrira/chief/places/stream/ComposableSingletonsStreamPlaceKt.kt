/*
 * Keeps two argument-free composable lambdas as object vals, so every read yields the same
 * instance: one draws the bell glyph, the other a ManageChevron.
 */
package ai.selrira.chief.places.stream

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.ManageChevron
import androidx.compose.runtime.Composable

internal object ComposableSingletonsStreamPlaceKt {
    internal val lambda_1: @Composable () -> Unit = {
        Glyph(
            icon = ChiefIcon.BELL,
        )
    }

    internal val lambda_2: @Composable () -> Unit = {
        ManageChevron()
    }
}
