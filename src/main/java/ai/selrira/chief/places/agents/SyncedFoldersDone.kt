package ai.selrira.chief.places.agents

/**
 * Runs [work] with [key] and hands back its result.
 */
public suspend fun <T> runKeyedWork(
    key: String,
    work: suspend (String) -> T,
): T = work(key)
