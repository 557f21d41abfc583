/*
 * Narrows the board to one section's space, first marking in the shared state that settings follow
 * the narrowing.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.shell.BoardScope
import androidx.compose.runtime.MutableState

private class WorkBoardNarrowAction(
    private val choose: (BoardScope) -> Unit,
    private val section: UnderWaySection,
    private val then: MutableState<WhenNarrowed?>,
) : () -> Unit {
    override fun invoke() {
        then.value = WhenNarrowed.SETTINGS
        choose(BoardScope.Space(section.id))
    }
}
