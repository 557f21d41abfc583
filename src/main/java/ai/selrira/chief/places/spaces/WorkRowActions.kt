package ai.selrira.chief.places.spaces

/**
 * The row-affordance closures of a work row. [giveTo] and [move] are null when
 * the surface offers no such action.
 */
internal class WorkRowActions(
    val personal: Boolean,
    val acting: Boolean,
    val open: (Card) -> Unit,
    val comment: (Card) -> Unit,
    val take: (Card) -> Unit,
    val chiefTake: (Card) -> Unit,
    val giveBack: (Card) -> Unit,
    val takeBack: (Card) -> Unit,
    val giveTo: ((Card) -> Unit)?,
    val reopen: (Card) -> Unit,
    val stop: (Card) -> Unit,
    val move: ((Card) -> Unit)?,
)
