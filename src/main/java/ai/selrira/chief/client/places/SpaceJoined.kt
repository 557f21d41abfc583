package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * Acceptance's answer.
 */
data class SpaceJoined(
    val status: String,
    val spaceId: String,
) {
    /**
     * Any status other than exactly "waiting" reads as not waiting.
     */
    init {
        pre(status.isNotEmpty() && spaceId.isNotEmpty()) { "where the person stands, in a space" }
    }

    /** True when the status is "waiting". */
    val waiting: Boolean get() = status == "waiting"
}
