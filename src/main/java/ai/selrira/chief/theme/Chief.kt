package ai.selrira.chief.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * The theme's entry point: the current palette.
 */
object Chief {
    // Never branch on isSystemInDarkTheme() here.
    val colors: Palette
        /**
         * The getter only reads the composition local. Light or dark is decided by whatever
         * provides LocalPalette.
         */
        @Composable
        @ReadOnlyComposable
        get() = LocalPalette.current
}
