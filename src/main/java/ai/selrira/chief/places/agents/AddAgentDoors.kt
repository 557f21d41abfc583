package ai.selrira.chief.places.agents

/**
 * Where each choice on the add-agent screen goes. [makeNew] is null when there is no
 * "make one yourself" row.
 */
class AddAgentDoors(
    val levelSteps: (level: String?, then: (() -> Unit)?) -> Unit,
    val makeNew: (() -> Unit)?,
    val openReview: (String) -> Unit,
    val open: (String) -> Unit,
    val done: (String) -> Unit,
)
