package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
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
            AgentsPlaceApi.words(value.string)?.let { CapOperationWords(it, null, false) }
                // an object names it under `op`, else under `name`
                ?: (
                    AgentsPlaceApi.words(value["op"].string ?: value["name"].string)
                        ?.let { name ->
                            CapOperationWords(
                                name = name,
                                does = AgentsPlaceApi.words(value["does"].string ?: value["description"].string),
                                writes = value["category"].string == "write" || value["effect"].bool == true,
                            )
                        }
                    )

        /** The list, deduped by name. */
        fun list(element: JsonElement?): List<CapOperationWords> {
            // The first operation with a given name wins. Later duplicates are dropped even if
            // they carry a description or the write flag.
            val seen = HashSet<String>()
            return (element.array ?: emptyList()).mapNotNull { of(it) }
                .filter { seen.add(it.name) }
        }
    }
}
