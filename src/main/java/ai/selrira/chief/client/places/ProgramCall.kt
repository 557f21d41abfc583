package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** One call a cap's program made while it ran: the operation, its arguments, and what came back. */
class ProgramCall(
    val op: String,
    val args: JsonElement,
    val result: JsonElement?,
    /** Why it failed, in words. */
    val error: String?,
) {
    companion object {
        fun of(value: JsonElement): ProgramCall? {
            val op = ChatJson.text(value["op"]) ?: return null
            return ProgramCall(
                op = op,
                args = value["args"] ?: JsonObject(emptyMap()),
                result = value["result"],
                error = errorWords(value["error"]),
            )
        }
    }
}
