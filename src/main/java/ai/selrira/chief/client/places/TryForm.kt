/*
 * Turns each entry of a frame's "tryForms" JSON into a form, and a filled-in form's typed strings
 * into the JSON input for its call. list hands each entry to of, which builds the fields through
 * TryField.of and keeps one form per operation. input then asks each field to convert its own
 * string, using the given zone for datetimes, and gathers the non-blank results.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.ZoneId
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One signed operation as a form: what it does, its inputs, and whether running it writes anything
 * or only reads.
 */
data class TryForm(
    val operation: String,
    val summary: String,
    private val label: String?,
    val reads: Boolean,
    val fields: List<TryField>,
) {
    init {
        pre(operation.isNotEmpty() && summary.isNotEmpty()) { "an operation, with what it does" }
        // Two fields with the same name fail here; of avoids this by keeping only the first field
        // of each name.
        pre(fields.map { it.name }.toSet().size == fields.size) { "each input once" }
    }

    /**
     * The call's input: only fields with values, each typed by its field's kind, datetimes with the
     * offset of [zone]. Throws a [TryInputProblem] when a required field is blank.
     */
    @Throws(TryInputProblem::class)
    fun input(typed: Map<String, String>, zone: ZoneId = ZoneId.systemDefault()): JsonObject {
        // The linked map keeps the fields' declared order in the returned object.
        val values = linkedMapOf<String, kotlinx.serialization.json.JsonElement>()
        for (field in fields) {
            // A missing key counts as blank, just like an empty string.
            val raw = typed[field.name].orEmpty()
            // value returns null only when the trimmed text is empty, so a required field holding
            // "  " throws, while a blank optional field is left out rather than sent as null.
            val value = field.value(raw, zone) ?: if (field.required) {
                throw TryInputProblem(field.name, "${field.label}: fill this in")
            } else continue
            values[field.name] = value
        }
        return JsonObject(values).also {
            check(ContractKind.POSTCONDITION, it.keys.all { key -> fields.any { f -> f.name == key } }) {
                "only the operation's own inputs"
            }
        }
    }

    companion object {
        /**
         * Entries that of rejects are dropped, and when an operation repeats, the first form wins.
         */
        fun list(frame: JsonElement?): List<TryForm> = (frame["tryForms"]?.array ?: emptyList())
            .mapNotNull { of(it) }
            .distinctBy { it.operation }

        fun of(value: JsonElement): TryForm? {
            val operation = ChatJson.text(value["operation"]) ?: return null
            val fields = (value["fields"]?.array ?: emptyList())
                .mapNotNull { TryField.of(it) }
                .distinctBy { it.name }
            // Without a summary, the operation name stands in, e.g. "send_mail" becomes "Send
            // mail".
            val summary = ChatJson.text(value["summary"])
                ?: operation.replace('_', ' ').replaceFirstChar { it.uppercase() }
            return TryForm(
                operation = operation,
                summary = summary,
                label = ChatJson.text(value["label"]),
                reads = value["reads"].bool == true,
                fields = fields,
            )
        }
    }
}
