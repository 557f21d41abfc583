/*
 * Nine fixed composable lambdas are held as object vals, so each is created once and the same
 * instance is returned on every read. Only lambda-4 and lambda-5 have a RowScope receiver and draw
 * ButtonText labels. The rest take no receiver and draw only an icon.
 */
package ai.selrira.chief.places.waiting

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Shared composable content for the waiting place: chevrons, check glyphs and button labels.
 */
internal object ComposableSingletonsWaitingPlaceKt {

    /**
     * lambda-1, -2, -3, -7 and -9 all draw ManageChevron. Each is a separate val, so changing one
     * leaves the others as they are.
     */
    internal val `lambda-1`: @Composable (() -> Unit) = {
        ManageChevron()
    }

    internal val `lambda-2`: @Composable (() -> Unit) = {
        ManageChevron()
    }

    internal val `lambda-3`: @Composable (() -> Unit) = {
        ManageChevron()
    }

    internal val `lambda-4`: @Composable (RowScope.() -> Unit) = {
        ButtonText("Review one at a time")
    }

    internal val `lambda-5`: @Composable (RowScope.() -> Unit) = {
        ButtonText("More")
    }

    /**
     * lambda-6 and lambda-8 both draw the CHECK glyph as separate vals, so they must be edited one
     * by one to stay alike.
     */
    internal val `lambda-6`: @Composable (() -> Unit) = {
        Glyph(ChiefIcon.CHECK)
    }

    internal val `lambda-7`: @Composable (() -> Unit) = {
        ManageChevron()
    }

    internal val `lambda-8`: @Composable (() -> Unit) = {
        Glyph(ChiefIcon.CHECK)
    }

    internal val `lambda-9`: @Composable (() -> Unit) = {
        ManageChevron()
    }
}
