package ai.selrira.chief.places.agents

/** A wrapper over a bare re-read. */
suspend fun rereadAll(reread: suspend () -> Unit) = reread()
