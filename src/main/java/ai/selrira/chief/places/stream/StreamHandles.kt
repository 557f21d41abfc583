/*
 * Lays out a party's handles in a flow row as small monospaced chips, one text per handle,
 * coloured from the given palette.
 */
package ai.selrira.chief.places.stream

import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A party's handles, one chip each. */
@Composable
fun FlowRowScope.StreamHandles(handles: List<String>, colors: Palette) {
    // An empty list draws nothing, and duplicate handles each get their own chip in list order.
    for (handle in handles) {
        // The background is applied before the padding, so the rounded sunken fill reaches under
        // the 7dp and 3dp insets.
        ChiefText(
            handle,
            ChiefType.mono.at(12f),
            colors.textSecondary,
            Modifier
                .background(colors.sunken, RoundedCornerShape(Tokens.Radius.sm))
                .padding(horizontal = 7.dp, vertical = 3.dp),
            1,
        )
    }
}
