package ai.selrira.chief.places.world

import ai.selrira.chief.client.places.BurstRow
import ai.selrira.chief.contract.pre

/** An about card: words to show, or a line for why there are none. */
data class WorldAbout(
    val subject: String,
    val words: String?,
    val problem: String?,
    val bursts: List<BurstRow>? = null,
) {
    init {
        // Both may be null; only words and a problem together fail.
        pre(words == null || problem == null) { "words or why there are none" }
    }
}
