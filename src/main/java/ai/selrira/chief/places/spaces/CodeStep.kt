package ai.selrira.chief.places.spaces

/** A code step: its handle and the name of the agent to code with. */
data class CodeStep(val handle: String, val name: String)
