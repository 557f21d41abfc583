package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import kotlinx.serialization.json.JsonElement

/**
 * One state read in full: its name, its text and its revision. The text is taken from `text` or
 * `value`; a missing or null `value` reads as empty, any other non-text `value` leaves the text null.
 * A read without a name takes the name that was asked for.
 */
class AgentMemoryRead(
    val name: String,
    val text: String?,
    val revision: Int?,
) {
    companion object {
        fun of(value: JsonElement, asked: String): AgentMemoryRead {
            val element = value["value"]
            // A string `text` wins even when `value` is also set. `value` is consulted only when
            // `text` yields no string.
            val text = value["text"]?.string ?: element?.string
                ?: if (element == null || element.isNull) "" else null
            // The fallback to `version` happens only when the `revision` key is absent, not when
            // it holds a non-integer.
            return AgentMemoryRead(
                name = value["name"]?.string ?: asked,
                text = text,
                revision = (value["revision"] ?: value["version"])?.int,
            )
        }
    }
}
