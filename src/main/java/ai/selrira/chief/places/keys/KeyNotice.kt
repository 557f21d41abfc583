package ai.selrira.chief.places.keys

import ai.selrira.chief.client.ChiefError

/** A key that a notice offers to fix with the assistant. */
class FixKeyTarget(val keyId: String, val title: String)

/**
 * The one note the keys pages show: its words and tone, and what it offers — a key to fix, a
 * page to open, or the handle of a key just connected.
 */
class KeyNotice(
    val words: String,
    val tone: Tone,
    fix: FixKeyTarget? = null,
    val openUrl: String? = null,
    val connected: String? = null,
) {
    val fixKey: FixKeyTarget? = fix

    enum class Tone { OK, INFO, WARN, BAD }

    companion object {
        /** A failure, in the error's own words. */
        fun failure(error: ChiefError): KeyNotice = KeyNotice(error.message, Tone.BAD)
    }
}
