package ai.selrira.chief.client.places

/**
 * What a clear-everything stop answered: the ids that were [stopped], and those left
 * working as [delegated].
 */
class RequestsClearedAnswer(
    val stopped: List<String>,
    val delegated: List<String>,
)
