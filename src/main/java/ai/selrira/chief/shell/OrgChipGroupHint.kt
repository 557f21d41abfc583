/*
 * Shows the hint for grouping the sidebar by org, in UI type and the main text color.
 */
package ai.selrira.chief.shell

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

@Composable
internal fun OrgChipGroupHint(colors: Palette) {
    // With maxLines = 2 the hint can wrap onto a second line but no further.
    ChiefText(text = "Group the sidebar by org", type = ChiefType.ui,
            color = colors.text, maxLines = 2)
}
