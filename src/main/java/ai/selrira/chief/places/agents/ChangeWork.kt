package ai.selrira.chief.places.agents

/** Run a change's work and pair its result with the words to show. */
suspend fun <T> changeWork(
    work: suspend () -> T,
    words: String,
): Pair<T, String> = work() to words
