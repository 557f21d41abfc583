/*
 * Renders the Work board header as a lazy-list item. It turns the chosen BoardScope into the
 * totals passed to UnderWayHeader and wires the header's actions to the callbacks it was given.
 * Only the totals depend on the scope.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.shell.BoardScope
import ai.selrira.chief.shell.Place
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The board header: live state and the totals for the scope shown. */
internal class WorkBoardHeaderItem(
    private val shown: BoardScope,
    private val yourSection: YourSpaceSection?,
    private val everything: UnderWayEverything,
    private val space: UnderWayFollow?,
    private val live: Boolean,
    private val sharing: UnderWayFollow,
    private val narrowed: String?,
    private val openPlace: (Place) -> Unit,
    private val spaceSettings: (String) -> Unit,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(
        item: LazyItemScope,
    ) {
        UnderWayHeader(
            live = live,
            totals = when (shown) {
                // All adds your own section on top of everything. For example, 5 working in 3
                // spaces plus 2 of yours gives 7 working in 4 spaces.
                BoardScope.All -> {
                    val yours = yourSection?.now?.size ?: 0
                    UnderWayWords.everywhere(
                        everything.working + yours,
                        everything.spacesWithWork + (if (yours > 0) 1 else 0),
                        everything.waitingOnYou + (yourSection?.waiting?.count { question -> question.waitsOnYou } ?: 0),
                    )
                }
                // This is null when there is no section of yours. The Space case is also null
                // unless its working count is above zero.
                BoardScope.Yours -> yourSection?.let { yours ->
                    UnderWayWords.everywhere(
                        yours.now.size,
                        if (yours.now.isNotEmpty()) 1 else 0,
                        yours.waiting.count { question -> question.waitsOnYou },
                    )
                }
                is BoardScope.Space -> space?.model?.counts(space.now)
                    ?.takeIf { counts -> counts.working > 0 }
                    ?.let { counts -> UnderWayWords.working(counts.working, counts.atLeast) }
            },
            onSetUp = { sharing.setSettings(true) },
            onForgetSpace = narrowed?.let { scope -> { spaceSettings(scope) } },
            onBrowseSpaces = { openPlace(Place.SESSIONS) },
        )
    }
}
