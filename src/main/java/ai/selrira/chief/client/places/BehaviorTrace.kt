/*
 * Builds a BehaviorTrace from one JSON reply. Scalars are read from the root; missing lists become
 * empty, and steps and problems that can't be read are skipped. Each step keeps its input and
 * outcome JSON as given, beside the result of its assertion.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** The phone half of Chief's `behaviorTrace`. */
data class BehaviorTrace(
    val id: String,
    val now: String?,
    val ok: Boolean,
    val problems: List<String>,
    val steps: List<Step>,
    /** Held exactly as received. */
    val intendedEffects: List<JsonElement>,
) {
    data class Step(
        val operation: String,
        val input: JsonElement,
        val outcome: JsonElement,
        val assertionOk: Boolean,
        val assertionMessage: String?,
    )

    companion object {
        /** Null when the value has no id; steps without an operation are dropped. */
        fun of(value: JsonElement): BehaviorTrace? {
            val id = ChatJson.text(value["id"]) ?: return null
            // `ok` is false unless the reply's `ok` reads as true, so a missing or non-boolean
            // flag counts as not ok.
            return BehaviorTrace(
                id = id,
                now = value["now"].string,
                ok = value["ok"].bool == true,
                problems = (value["problems"].array ?: emptyList()).mapNotNull { it.string },
                steps = (value["steps"].array ?: emptyList()).mapNotNull { element ->
                    val operation = ChatJson.text(element["operation"]) ?: return@mapNotNull null
                    // A missing input or outcome becomes JsonNull, so Step never holds null there.
                    // With no `assertion` object, assertionOk is false and the message is null.
                    Step(
                        operation = operation,
                        input = element["input"] ?: JsonNull,
                        outcome = element["outcome"] ?: JsonNull,
                        assertionOk = element["assertion"]?.get("ok").bool == true,
                        assertionMessage = element["assertion"]?.get("message").string,
                    )
                },
                intendedEffects = value["intendedEffects"].array ?: emptyList(),
            )
        }
    }
}
