/*
 * Holds a note with its text, a shared flag and an optional operation name. The init block rejects
 * text that is blank or over 4,000 characters, and operation names outside 1..100. of() checks the
 * same limits first, so it returns null for bad text and drops a bad operation instead of failing.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

data class KeyNote(
    val text: String,
    val shared: Boolean,
    val operation: String? = null,
) {
    init {
        pre(text.isNotBlank() && text.length <= 4_000) { "a note's words, up to 4,000 characters" }
        pre(operation == null || operation.length in 1..100) { "an ability is named" }
    }

    fun input(): Map<String, Any?> = mapOf("text" to text, "shared" to shared, "operation" to operation)

    companion object {
        fun of(value: JsonElement): KeyNote? {
            val body = get(value, "body")?.string
            val text = body?.takeIf { it.isNotBlank() && it.length <= 4_000 } ?: return null
            val op = get(value, "operation")?.string
            return KeyNote(
                text = text,
                shared = get(value, "visibility")?.string != "owner_only",
                operation = op?.takeIf { it.length in 1..100 },
            )
        }
    }
}
