/*
 * Declares the three font families the theme sets text in, each mapping weights, plus one serif
 * italic, to bundled font resources.
 */
package ai.selrira.chief.theme

import ai.selrira.chief.R
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

object ChiefFonts {
    /**
     * Serif lists no Medium face, so a Medium request falls back to a listed face through
     * Compose's weight matching.
     */
    val serif = FontFamily(
        Font(R.font.source_serif_regular, FontWeight.Normal),
        Font(R.font.source_serif_semibold, FontWeight.SemiBold),
        Font(R.font.source_serif_italic, FontWeight.Normal, style = FontStyle.Italic),
    )

    val sans = FontFamily(
        Font(R.font.inter_regular, FontWeight.Normal),
        Font(R.font.inter_medium, FontWeight.Medium),
        Font(R.font.inter_semibold, FontWeight.SemiBold),
    )

    /**
     * Mono lists only Normal and Medium, so a heavier request resolves to one of these.
     */
    val mono = FontFamily(
        Font(R.font.jetbrains_mono_regular, FontWeight.Normal),
        Font(R.font.jetbrains_mono_medium, FontWeight.Medium),
    )
}
