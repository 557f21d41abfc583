package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Small reads off a manifest document. */
object Manifests {
    /** An operation's first example request, or an empty object. */
    fun example(manifest: JsonElement, name: String?): JsonObject {
        // With a null name, examples are read from the manifest root rather than from a named
        // operation.
        val op = if (name != null) manifest["operations"][name] else manifest
        val input = op["examples"].array?.firstOrNull()?.get("input")
        // An input that is missing or not an object, such as an array or a string, yields an empty
        // object.
        val json = input as? JsonObject
        val result = json ?: JsonObject(emptyMap())
        check(ContractKind.POSTCONDITION, true) { "an object" }
        return result
    }

    /** The operation names a manifest advertises, each once. */
    fun operations(manifest: JsonElement): List<String> {
        // Keys of a JSON object are unique, so each name appears once. A missing operations object
        // gives an empty list.
        val names = (manifest["operations"].obj ?: emptyMap()).keys.toList()
        check(ContractKind.POSTCONDITION, names.toSet().size == names.size) { "each operation once" }
        return names
    }
}
