/*
 * Builds the reason for a computer's connection state from JSON. `of` returns null when the code
 * or the words are missing. The fix and the restart words are optional and capped at 600.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * The reason a computer is (or isn't) connected, in plain words.
 * code "online" means nothing is wrong, so shown is false.
 */
class ComputerReason(
    val code: String,
    val words: String,
    val fix: String?,
    val tone: StatusTone,
    val restartOffered: Boolean,
    val restartPending: Boolean,
    val restartWords: String?,
) {
    /**
     * Only the exact code "online" hides the reason.
     */
    val shown: Boolean get() = code != "online"

    init {
        pre(code.isNotEmpty() && words.isNotEmpty()) { "a reason has a code and words" }
    }

    companion object {
        fun of(el: JsonElement?): ComputerReason? {
            // A code over 40 characters is rejected, not cut, so the whole reason becomes null.
            val code = OverviewRead.id(get(el, "code"))?.takeIf { it.length <= 40 } ?: return null
            val words = OverviewRead.words(get(el, "words"), 300) ?: return null
            val restart = get(el, "restart")
            return ComputerReason(
                code, words,
                fix = OverviewRead.words(get(el, "fix"), 600),
                tone = StatusTone.of(get(el, "tone").string),
                restartOffered = get(restart, "offered").bool == true,
                restartPending = get(restart, "pending").bool == true,
                restartWords = OverviewRead.words(get(restart, "words"), 600),
            )
        }
    }
}
