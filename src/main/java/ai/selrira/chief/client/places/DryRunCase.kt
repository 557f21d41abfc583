package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * One dry-run case of a proxy: its input, its outcome, the calls it made and its memory afterwards.
 */
data class DryRunCase(
    val operation: String?,
    val title: String?,
    val input: JsonElement,
    val ok: Boolean,
    val result: JsonElement?,
    val error: String?,
    val calls: List<ProgramCall>,
    /** The proxy's memory after the case ran, if it is an object. */
    val memory: JsonElement?,
) {
    companion object {
        fun of(value: JsonElement): DryRunCase? {
            val obj = value as? JsonObject ?: return null
            // An object with neither "ok" nor "calls" is not treated as a case.
            if (obj["ok"] == null && obj["calls"] == null) return null
            // Without a boolean "ok", success means the "error" key is absent. An explicit JSON
            // null there is present, so ok is false.
            return DryRunCase(
                operation = obj["operation"].string,
                title = obj["title"].string,
                input = obj["input"] ?: JsonNull,
                ok = obj["ok"].bool ?: (obj["error"] == null),
                result = obj["result"],
                error = errorWords(obj["error"]),
                calls = obj["calls"].array.orEmpty().mapNotNull(ProgramCall::of),
                memory = (obj["memory"] as? JsonObject),
            )
        }
    }
}
