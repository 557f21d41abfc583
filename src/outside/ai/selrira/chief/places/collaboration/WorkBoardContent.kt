package ai.selrira.chief.places.collaboration

import androidx.compose.runtime.Composable

/** Renders the board around the given header. */
class WorkBoardContent(
    private val board: @Composable (@Composable () -> Unit) -> Unit,
    private val header: @Composable () -> Unit,
) {
    /**
     * The header is passed in unrendered, so board decides where it appears.
     */
    @Composable
    operator fun invoke() = board(header)
}
