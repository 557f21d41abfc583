package ai.selrira.chief.places.world

import ai.selrira.chief.contract.pre

/** The place went away (expired, signed out, unavailable): a reason and a line of words. */
data class WorldHold(val reason: String, val words: String) {
    init {
        // Only these three reasons pass, with words of 1 to 300 characters.
        pre(reason in setOf("expired", "signed_out", "unavailable")
            && words.length in 1..300) { "a reason the page knows, in words it shows" }
    }
}
