package ai.selrira.chief.client.places

/**
 * The result of saving an agent's instructions.
 *
 * @property version the instructions' version after the save.
 * @property unchanged true when the save left the instructions unchanged.
 */
class AgentInstructionsSaved(
    val version: Int?,
    val unchanged: Boolean,
)
