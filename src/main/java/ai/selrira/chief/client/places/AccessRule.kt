/*
 * Parses a standing rule from JSON, rejecting it outright when the id, plain summary or words fail
 * their checks, and otherwise filling the looser fields with defaults; the constructor repeats the
 * core checks through pre.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** A standing rule: its plain summary and the words it was given in. */
data class AccessRule(
    val id: String,
    val plain: String,
    val words: String,
    val saidAt: Instant?,
    val madeBy: String,
    val covers: String,
    val uses: Int,
    val paused: Boolean,
) {
    init {
        pre(
            id.isNotBlank() && plain.isNotEmpty() && words.isNotEmpty() && uses >= 0,
        ) { "a rule names itself and its words" }
    }

    companion object {
        /**
         * Exactly 26 characters, each a digit or a capital letter other than I, L, O and U.
         */
        private val idPattern = Regex("^[0-9A-HJKMNP-TV-Z]{26}$")

        fun of(value: JsonElement): AccessRule? {
            val id = ChatJson.text(value["id"]) ?: return null
            if (!idPattern.matches(id)) return null
            val plain = ChatJson.text(value["plain"]) ?: return null
            // Overlong text is rejected rather than truncated, unlike madeBy and covers below,
            // which are cut to 80 and 1000 characters.
            if (plain.isEmpty() || plain.length > 400) return null
            val words = ChatJson.text(value["words"]) ?: return null
            if (words.isEmpty() || words.length > 2000) return null
            return AccessRule(
                id = id,
                plain = plain,
                words = words,
                saidAt = ChatJson.date(value["saidAt"]),
                madeBy = (ChatJson.text(value["madeBy"]) ?: "").take(80),
                covers = (ChatJson.text(value["coversWords"]) ?: "").take(1000),
                uses = (value["uses"].int ?: 0).coerceAtLeast(0),
                paused = value["paused"].bool == true,
            )
        }
    }
}
