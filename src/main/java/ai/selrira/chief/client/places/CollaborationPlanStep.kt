package ai.selrira.chief.client.places

/** One step of a collaboration's plan. */
data class CollaborationPlanStep(val id: String, val name: String)
