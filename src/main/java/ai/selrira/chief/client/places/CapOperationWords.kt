package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.getArray
import ai.selrira.chief.client.getBool
import ai.selrira.chief.client.getString
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One operation in words: what it is NAMED, what it DOES, and whether it writes.
 */
class CapOperationWords(val name: String, val does: String?, val writes: Boolean) {
    init {
        pre(name.isNotEmpty()) { "an operation has a name" }
    }

    /**
     * A bare string takes precedence over object fields and never counts as a write. For objects,
     * writes is true when category is "write" or effect is true.
     */
    companion object {
        /** One element, or null if it names no operation. */
        fun of(value: JsonElement): CapOperationWords? =
            // a bare string is the name itself
            AgentsPlaceApi.words(getString(value))?.let { CapOperationWords(it, null, false) }
                // an object names it under `op`, else under `name`
                ?: (
                    AgentsPlaceApi.words(getString(value["op"]) ?: getString(value["name"]))
                        ?.let { name ->
                            CapOperationWords(
                                name = name,
                                does = AgentsPlaceApi.words(getString(value["does"]) ?: getString(value["description"])),
                                writes = getString(value["category"]) == "write" || getBool(value["effect"]) == true,
                            )
                        }
                    )

        /** The list, deduped by name. */
        fun list(element: JsonElement?): List<CapOperationWords> {
            // The first operation with a given name wins. Later duplicates are dropped even if
            // they carry a description or the write flag.
            val seen = HashSet<String>()
            return (getArray(element) ?: emptyList()).mapNotNull { of(it) }
                .filter { seen.add(it.name) }
        }
    }
}
