/*
 * Turns one JSON answer entry into a choice, or null when id, label or says is absent.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/** One tap-able answer to a sweep's [FirstQuestion]. */
data class FirstAnswerChoice(
    val id: String,
    val label: String,
    val says: String,
    /** The mark's drawn path, dropped when empty or longer than 20 000 characters. */
    val mark: String?,
    val evenOdd: Boolean,
    val letter: String?,
) {
    companion object {
        fun of(c: JsonElement?): FirstAnswerChoice? {
            // An empty id or label counts as missing, but says may be empty.
            val id = c.get("id").string?.takeIf { it.isNotEmpty() } ?: return null
            val label = c.get("label").string?.takeIf { it.isNotEmpty() } ?: return null
            val says = c.get("says").string ?: return null
            // Optional parts never reject the choice: a 20 001-character path is just dropped, and
            // evenOdd is false unless it reads true.
            return FirstAnswerChoice(
                id, label, says,
                c.get("mark").get("path").string?.takeIf { it.isNotEmpty() && it.length <= 20_000 },
                c.get("mark").get("evenOdd").bool == true,
                c.get("letter").string,
            )
        }
    }
}
