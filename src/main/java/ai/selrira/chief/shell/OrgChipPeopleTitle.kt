/*
 * Renders the "Orgs and people" title in UI type and the palette's main text color.
 */
package ai.selrira.chief.shell

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

@Composable
internal fun OrgChipPeopleTitle(colors: Palette) {
    ChiefText(text = "Orgs and people", type = ChiefType.ui,
            color = colors.text)
}
