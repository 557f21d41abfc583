package ai.selrira.chief.app

import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The "Done" text label of [RootScreensDoneButton], drawn in the palette's accent text color.
 */
@Composable
internal fun RowScope.RootScreensDoneLabel(colors: Palette) {
    // The color comes from the palette passed in, so the label follows whichever palette the
    // caller supplies.
    Text("Done", color = colors.accentText)
}
