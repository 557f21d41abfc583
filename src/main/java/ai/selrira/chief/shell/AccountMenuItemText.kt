package ai.selrira.chief.shell

import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

/** One item in the menu. A destructive one reads in the danger color. */
@Composable
fun AccountMenuItemText(item: ShellMenuItem, palette: Palette) {
    // Being destructive changes only the color, never the title or style.
    ChiefText(
        item.title,
        style = ChiefType.ui,
        color = if (item.destructive) palette.danger else palette.text,
    )
}
