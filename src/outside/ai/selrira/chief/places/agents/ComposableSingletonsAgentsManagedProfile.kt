/*
 * Holds fixed Compose content as single shared values: 32 dp glyphs, button labels and an
 * empty-state line. Each is a @JvmField val on an object, so every caller gets the same lambda
 * instance.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.CardEmptyLine
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the managed-profile screen.
 */
object ComposableSingletonsAgentsManagedProfile {
    @JvmField
    val lambda9: @Composable () -> Unit = { Glyph(ChiefIcon.SPACE, size = 32.dp) }

    @JvmField
    val lambda10: @Composable RowScope.() -> Unit = @Composable { ButtonText("Save") }

    @JvmField
    val lambda11: @Composable RowScope.() -> Unit = @Composable { ButtonText("Save") }

    @JvmField
    val lambda12: @Composable () -> Unit = { Glyph(ChiefIcon.DOC, size = 32.dp) }

    /**
     * The Unit parameter is ignored, which lets this empty-state line fill a slot that passes one
     * argument.
     */
    @JvmField
    val lambda13: @Composable (Unit) -> Unit =
        @Composable { CardEmptyLine("Nothing it took on is left to undo.") }

    @JvmField
    val lambda14: @Composable RowScope.() -> Unit = @Composable { ButtonText("Undo") }

    @JvmField
    val lambda15: @Composable () -> Unit = { Glyph(ChiefIcon.LAPTOP, size = 32.dp) }

    @JvmField
    val lambda16: @Composable () -> Unit = { Glyph(ChiefIcon.SHIELD, size = 32.dp) }

    // Renders the given content unchanged.
    @JvmField
    val lambda17: @Composable (@Composable () -> Unit) -> Unit =
        @Composable { it() }

    /**
     * The RowScope receiver lets this label serve as row-based content, such as a button body.
     */
    @JvmField
    val lambda8: @Composable RowScope.() -> Unit = @Composable { ButtonText("Add a cap") }
}
