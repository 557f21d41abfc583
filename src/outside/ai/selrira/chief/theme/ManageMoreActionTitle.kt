package ai.selrira.chief.theme

import androidx.compose.runtime.Composable

/** Title of a menu action, coloured by whether it is dangerous or enabled. */
internal class ManageMoreActionTitle(val action: MenuAction, val colors: Palette) {
    @Composable
    operator fun invoke() {
        // Danger is checked first, so a disabled dangerous action still shows the danger colour.
        ChiefText(
            action.title,
            ChiefType.ui,
            if (action.danger) colors.danger else if (action.enabled) colors.text else colors.textMuted,
        )
    }
}
