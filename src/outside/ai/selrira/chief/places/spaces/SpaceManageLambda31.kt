/*
 * Row-scoped composable content that draws a small download icon followed by the "Download CSV"
 * label.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable

internal val SpaceManageLambda31: @Composable RowScope.() -> Unit = {
    ChiefIconView(ChiefIcon.DOWNLOAD, LocalContentColor.current, Tokens.Size.iconSmall)
    ButtonText("Download CSV")
}
