package ai.selrira.chief.client.places

/** A suggested repo, with the agent label to show for it, if any. */
data class CollaborationSuggestion(val repoId: String, val agentLabel: String?)
