/*
 * Shows a small "Show" label in the muted text color and marks it as a heading in its semantics.
 */
package ai.selrira.chief.shell

import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading

@Composable
internal fun OrgChipShowLabel(colors: Palette) {
    ChiefText(text = "Show", type = ChiefType.small,
            color = colors.textMuted,
            modifier = Modifier.semantics {
                // Setting heading() lets accessibility services announce and jump to this label as
                // a heading.
                heading()
            })
}
