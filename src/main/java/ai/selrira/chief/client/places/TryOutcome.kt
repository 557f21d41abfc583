package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * The outcome of trying one operation. A tried operation either returns
 * something or names why it could not.
 */
data class TryOutcome(
    val operation: String,
    val ok: Boolean,
    val result: kotlinx.serialization.json.JsonElement?,
    val error: Error?,
) {
    /**
     * Only detail is optional; code and message are always filled, by defaults when the answer
     * lacks them.
     */
    data class Error(val code: String, val message: String, val detail: String?)

    init {
        pre(operation.isNotEmpty()) { "an operation" }
        // A try worked exactly when it carries no error.
        pre(ok == (error == null)) { "a try worked exactly when it carries no error" }
    }

    companion object {
        /** The outcome inside an answer; null when the answer does not carry
         *  an operation. */
        fun of(answer: kotlinx.serialization.json.JsonElement): TryOutcome? {
            val operation = ChatJson.text(answer["operation"]) ?: return null
            // Only an explicit true counts as success. A missing or false "ok" is read as a
            // failure.
            return if (answer["ok"].bool == true) {
                // The result is kept as given, and the error stays null so the init rule holds.
                TryOutcome(operation, true, answer["result"], null)
            } else {
                // The error object may lack fields. Code falls back to "upstream" and message to
                // "It failed.".
                val failure = answer["error"]
                TryOutcome(operation, false, null, Error(
                    code = ChatJson.text(failure["code"]) ?: "upstream",
                    message = ChatJson.text(failure["message"]) ?: "It failed.",
                    detail = ChatJson.text(failure["detail"]),
                ))
            }
        }

        /** A field name as words: "someField" or "some_field" reads "Some field". */
        fun words(name: String): String {
            // A space goes between a lower-case letter or digit and a capital. Then underscores
            // become spaces and all is lower-cased: "someField" gives "some field", and "userID"
            // gives "user id".
            val spaced = name.replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")
                .replace('_', ' ').trim().lowercase()
            // A name of only underscores or spaces empties out, so it reads as the raw name
            // instead.
            return spaced.replaceFirstChar { it.uppercase() }.ifEmpty { name }
                .also { check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "some words" } }
        }

        /** A value as plain text: lists joined, flags as Yes or No, nothing as "none". */
        fun shown(value: kotlinx.serialization.json.JsonElement): String = when {
            // Nested arrays flatten into one comma-separated text.
            value is kotlinx.serialization.json.JsonArray ->
                if (value.isEmpty()) "none" else value.joinToString(", ") { shown(it) }
            value is kotlinx.serialization.json.JsonNull -> "none"
            // Flags are tried before text, so a flag reads Yes or No.
            value.bool != null -> if (value.bool == true) "Yes" else "No"
            value.string != null -> value.string ?: ""
            // Numbers show their content unquoted. Objects fall through to their JSON text.
            value is kotlinx.serialization.json.JsonPrimitive -> value.content
            else -> value.toString()
        }
    }

    /** The one sentence a failed try reads as: why it could not be done.
     *  Null when the try carries no error. */
    val failure: String? get() {
        val error = error ?: return null
        val detail = when {
            // An invalid-input failure reads as its message alone.
            error.code == "invalid_input" -> null
            // The detail without a trailing line number.
            else -> error.detail?.replace(Regex(" \\(line \\d+\\)$"), "")?.trim()
                ?.takeIf { it.isNotEmpty() }
        }
        // Trailing periods are trimmed so the sentence ends with exactly one. "Not found." gives
        // "It did not work: Not found.".
        val reason = (detail ?: error.message).trimEnd('.')
        return "It did not work: $reason.".also {
            check(ContractKind.POSTCONDITION, it.endsWith(".")) { "a sentence" }
        }
    }

    /** The result as rows a reader can read: an object becomes one
     *  "Label: value" row per field; anything else one row of its own.
     *  Empty when nothing came back. */
    val lines: List<String> get() = when (val result = result) {
        is kotlinx.serialization.json.JsonObject -> result.entries.map { (name, value) ->
            "${words(name)}: ${shown(value)}"
        }.also {
            // Every field is a row, never dropped.
            check(ContractKind.POSTCONDITION, it.size == result.size) { "a line per field" }
        }
        // A JSON null counts as nothing having come back.
        null, is kotlinx.serialization.json.JsonNull -> emptyList()
        else -> listOfNotNull(shown(result))
    }
}
