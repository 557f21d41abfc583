package ai.selrira.chief.places.collaboration

import androidx.compose.runtime.Composable

/** Shows the optional header above the bar. */
class WorkBoardBoard(
    private val header: (@Composable () -> Unit)?,
    private val bar: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // A null header draws nothing, but the bar is always shown.
        header?.invoke()
        bar()
    }
}
