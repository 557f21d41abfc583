package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** Adds the run flag to a tool input. */
fun asRun(input: JsonObject): JsonObject {
    // Map addition replaces any "run" key already in the input, so the flag always ends up true.
    val out = JsonObject(input + ("run" to ChiefJson.element(true)))
    check(ContractKind.POSTCONDITION, out["run"] != JsonNull) { "the run flag" }
    return out
}

/** The same, said of the input. */
@JvmName("asRunOf")
fun JsonObject.asRun(): JsonObject = asRun(this)
