package ai.selrira.chief.places.caps

/** Runs the given work and hands its result back. */
suspend fun attemptWork(work: suspend () -> Any?): Any? = work()
