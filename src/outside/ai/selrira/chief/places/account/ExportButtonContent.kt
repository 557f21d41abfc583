/*
 * Draws an export button's inside: a small download icon in the palette's text color, then the
 * label.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// The Export button's content: a download icon and the word export.
internal class ExportButtonContent(private val colors: Palette) {
    /**
     * Being a RowScope extension, it must be called inside a row-based content lambda.
     */
    @Composable
    fun RowScope.Content() {
        ChiefIconView(
            ChiefIcon.DOWNLOAD,
            colors.text,
            Tokens.Size.iconSmall,
        )
        ButtonText("Export")
    }
}
