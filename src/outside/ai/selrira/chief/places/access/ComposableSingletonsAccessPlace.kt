/*
 * Holds fixed composable content for the access screens: two blocks each draw one glyph, and four
 * render one button label. Each block is created once as a field and can be passed by reference
 * wherever it is used.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object `ComposableSingletons$AccessPlaceKt` {

    internal val lambda_1: @Composable () -> Unit = {
        Glyph(ChiefIcon.SPACE)
    }

    internal val lambda_2: @Composable () -> Unit = {
        Glyph(ChiefIcon.PEN)
    }

    /**
     * The RowScope receiver lets these blocks fill a button's row content; each one only emits its
     * label text.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        ButtonText("Delete")
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
        ButtonText("Open on the web")
    }

    internal val lambda_5: @Composable RowScope.() -> Unit = {
        ButtonText("Choose who, what and how long")
    }

    internal val lambda_6: @Composable RowScope.() -> Unit = {
        ButtonText("Review request")
    }
}
