package ai.selrira.chief.client.places

/**
 * The result of bringing one in.
 */
data class SpaceBrought(
    val added: Boolean,
    val guestsNeedPerson: Boolean,
)
