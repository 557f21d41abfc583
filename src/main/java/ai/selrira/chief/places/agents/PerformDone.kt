package ai.selrira.chief.places.agents

/** Runs [work] and hands back its answer. */
internal suspend fun <T> performDone(work: suspend () -> T): T = work()
