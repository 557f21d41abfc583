package ai.selrira.chief.client.places

import ai.selrira.chief.client.HeldAllow

/**
 * What a publish can come back as.
 */
sealed class CapPublished {
    /**
     * Proposed carries no data; Held carries the returned HeldAllow.
     */
    data class Published(val url: String?) : CapPublished()

    object Proposed : CapPublished()

    data class Held(val held: HeldAllow) : CapPublished()
}
