package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

@Composable
private fun ActionLabel(item: WaitingActs.Item, colors: Palette) {
    // Only an Act item may be passed; any other item kind throws ClassCastException at this cast.
    ChiefText((item as WaitingActs.Item.Act).action.label, type = ChiefType.ui, color = colors.text)
}
