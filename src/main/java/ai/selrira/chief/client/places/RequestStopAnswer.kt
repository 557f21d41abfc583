package ai.selrira.chief.client.places

/**
 * What a one-request stop answered: whether anything was [stopped], and whether the
 * work was [delegated].
 */
class RequestStopAnswer(
    val stopped: Boolean,
    val delegated: Boolean,
)
