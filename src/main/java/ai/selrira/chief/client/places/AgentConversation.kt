package ai.selrira.chief.client.places

/** A conversation with an agent: its id and, if any, its title. */
class AgentConversation(val id: String, private val title: String?)
