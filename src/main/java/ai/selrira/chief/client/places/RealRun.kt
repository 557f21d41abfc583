package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.contract.post
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One program run as the answer reports it. [result] is the value the program produced,
 * and [error] the words of why it did not work. A run that reported it worked names no error.
 */
data class RealRun(
    /** The HTTP status of the answer. */
    val status: Int?,
    val ok: Boolean,
    val result: JsonElement?,
    val error: String?,
    /** Each web request the program made. */
    val calls: List<ProgramCall>,
) {
    /**
     * Any field the answer lacks reads as null, so an empty answer gives a run with no status, no
     * calls and ok false.
     */
    companion object {
        fun of(answer: JsonElement): RealRun {
            val result = answer["result"]
            // The calls sit beside the result or inside it.
            val calls = (answer["calls"] ?: result["calls"]).array
                ?.mapNotNull { ProgramCall.of(it) } ?: emptyList()
            // Without its own ok flag, a run worked when the answer's status is 200.
            val ok = result["ok"].bool ?: (answer["status"].int == 200)
            // A result that carries its own ok flag holds the value under "result".
            val value = if (result is JsonObject && "ok" in result) result["result"] else result
            // The error is read from the result itself, not from the value unwrapped from it.
            val error = errorWords(result["error"])
            val run = RealRun(
                status = answer["status"].int,
                ok = ok,
                result = value,
                error = error,
                calls = calls,
            )
            // Only a run whose result carried its own true ok flag must name no error; a run
            // judged by status alone may still carry error words.
            post(!run.ok || run.error == null || result["ok"].bool == null) { "a run that worked says no error" }
            return run
        }
    }
}
