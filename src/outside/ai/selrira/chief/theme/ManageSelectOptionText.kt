package ai.selrira.chief.theme

import androidx.compose.runtime.Composable

/** An option's words, strong when it is the selection and muted when it can't be chosen. */
internal class ManageSelectOptionText(
    val words: String,
    val value: Any?,
    val selection: Any?,
    val can: Boolean,
    val colors: Palette,
) {
    @Composable
    operator fun invoke() {
        // The match uses equals, so a null value matches a null selection. can changes only the
        // colour.
        ChiefText(
            words,
            if (value == selection) ChiefType.uiStrong else ChiefType.ui,
            if (can) colors.text else colors.textMuted,
        )
    }
}
