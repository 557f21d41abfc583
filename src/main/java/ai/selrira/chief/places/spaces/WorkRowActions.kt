package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardItem

/**
 * The row-affordance closures of a work row. [giveTo] and [move] are null when
 * the surface offers no such action.
 */
class WorkRowActions(
    val personal: Boolean,
    val acting: Boolean,
    val open: (BoardItem) -> Unit,
    val comment: (BoardItem) -> Unit,
    val take: (BoardItem) -> Unit,
    val chiefTake: (BoardItem) -> Unit,
    val giveBack: (BoardItem) -> Unit,
    val takeBack: (BoardItem) -> Unit,
    val giveTo: ((BoardItem) -> Unit)?,
    val reopen: (BoardItem) -> Unit,
    val stop: (String) -> Unit,
    val move: ((BoardItem) -> Unit)?,
)
