package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

/** Menu label for deleting a group, drawn in the danger color. */
@Composable
fun DeleteGroupLabel(colors: Palette) {
    // The other menu labels use colors.text; only this one uses colors.danger.
    ChiefText("Delete group", ChiefType.ui, colors.danger)
}
