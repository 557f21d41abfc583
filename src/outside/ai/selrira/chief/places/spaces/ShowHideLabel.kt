/*
 * Draws a small label in the palette's secondary text colour inside a row, reading "Hide" while
 * the shared flag is true and "Show" otherwise.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ShowHideLabel(private val colors: Palette, private val showDoneState: MutableState<Boolean>) {
    /**
     * The state's value is read during composition, so the label recomposes whenever any holder of
     * that MutableState changes it.
     */
    @Composable
    operator fun RowScope.invoke() = ChiefText(
        if (showDoneState.value) "Hide" else "Show",
        ChiefType.small,
        color = colors.textSecondary,
    )
}
