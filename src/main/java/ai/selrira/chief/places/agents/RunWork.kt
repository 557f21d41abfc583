package ai.selrira.chief.places.agents

/** Runs the given suspend work and returns its result. */
suspend fun <T> runWork(work: suspend () -> T): T = work()
