/*
 * As a RowScope extension, it can be called only inside row content, such as a button's, and its
 * two children follow in the order they are called.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The green dot + "Active" label shown as a button's content. */
@Composable
internal fun RowScope.ChatActiveBadge(colors: Palette) {
    // A fixed 7dp circle filled with the palette's success color.
    Box(Modifier.size(7.dp).background(colors.success, CircleShape))
    ButtonText("Active")
}
