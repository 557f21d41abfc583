package ai.selrira.chief.places.spaces

/** The callbacks a card's actions are wired to. */
class CardActions(val mention: (person: Any?) -> Unit, val message: (person: Any?) -> Unit, val edit: (person: Any?) -> Unit,
                  val openWorking: () -> Unit)
