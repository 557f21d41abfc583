package ai.selrira.chief.client.places

/** A row's progress: steps done of total, and the current step's name if known. */
data class CollaborationStep(val done: Int, val total: Int, val name: String?)
