package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre
import kotlin.math.ceil

/** The words shown for held allows. */
object HeldAllowWords {
    /** Whole seconds from [nowMs] until [atMs], rounded up and kept between 1 and [most]. */
    fun seconds(atMs: Long, nowMs: Long, most: Int): Int =
        ceil((atMs - nowMs) / 1000.0).toInt().coerceIn(1, most)

    fun undoUnconfirmed(words: String): String {
        // Empty words would leave a gap in the sentence below.
        pre(words.isNotEmpty()) { "what the Undo took back" }
        return "Chief couldn't confirm the Undo: $words. Check before you go on."
    }

    /**
     * With seconds(): 1200 ms left rounds up to "starts in 2 s"; a past time still reads 1.
     */
    fun startsIn(seconds: Int): String = "starts in $seconds s"

    /** "Allowed", followed by who allowed it when that is known. */
    fun allowed(who: String): String = if (who.isBlank()) "Allowed" else "Allowed ${who.trim()}"
}
