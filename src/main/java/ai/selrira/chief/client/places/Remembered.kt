package ai.selrira.chief.client.places

/**
 * What storing a fact answered: its [handle], whether it was a [duplicate], and who
 * authored it ([authoredBy]).
 */
class Remembered(
    val handle: String,
    val duplicate: Boolean?,
    val authoredBy: String?,
)
