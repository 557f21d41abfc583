/*
 * Reads a question from JSON, or null when id, asked, begins or the answers array is absent.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/** The sweep's question, with the choices offered as answers. */
data class FirstQuestion(
    val id: String,
    /** The question itself. */
    val asked: String,
    val begins: String,
    val answers: List<FirstAnswerChoice>,
) {
    companion object {
        fun of(v: JsonElement?): FirstQuestion? {
            val id = v.get("id").string ?: return null
            val asked = v.get("asked").string ?: return null
            val begins = v.get("begins").string ?: return null
            // Bad choices are dropped, not fatal: three entries, one without a label, give two
            // answers, and an empty list still passes.
            val answers = v.get("answers").array?.mapNotNull(FirstAnswerChoice::of) ?: return null
            return FirstQuestion(id, asked, begins, answers)
        }
    }
}
