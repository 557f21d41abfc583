package ai.selrira.chief.places.collaboration

import ai.selrira.chief.shell.BoardScope
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

/** A choice's name in the board picker, strong while it is the chosen scope. */
internal fun workBoardPickerLabel(
    name: String,
    choice: BoardScope,
    scope: BoardScope,
    colors: Palette,
): @Composable () -> Unit = {
    ChiefText(
        name.take(80),
        if (choice == scope) ChiefType.uiStrong else ChiefType.ui,
        colors.text,
        maxLines = 1,
    )
}
