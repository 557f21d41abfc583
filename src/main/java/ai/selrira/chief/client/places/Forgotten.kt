package ai.selrira.chief.client.places

/** What "forget this in one step" changed. */
class Forgotten(
    val withdrawn: Boolean,
    val duplicate: Boolean?,
    /** The thread the forgotten line was in; `null` when there was none. */
    val target: String?,
    val authoredBy: String?,
)
