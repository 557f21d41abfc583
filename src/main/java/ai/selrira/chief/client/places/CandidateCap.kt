package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * A cap offered as a candidate: its id, its title (or handle), where it comes from, and the
 * operations it reaches. A row that carries a `space` is skipped.
 */
class CandidateCap(
    val capId: String,
    val title: String,
    val from: String?,
    val operations: List<CapOperationWords>,
) {
    init {
        pre(capId.isNotEmpty() && title.isNotEmpty()) { "a cap with its id and what it reaches" }
    }

    companion object {
        fun of(value: JsonElement): CandidateCap? {
            // A JSON-null `space` does not skip the row; only a present, non-null value does.
            if (value["space"] != null && !value["space"].isNull) return null
            // A row without usable id words gives null here rather than failing the check in init.
            val id = AgentsPlaceApi.words(value["capId"].string) ?: return null
            // With neither title nor handle, the id stands as the title.
            val name = AgentsPlaceApi.words(value["title"].string ?: value["handle"].string)
            return CandidateCap(id, name ?: id, AgentsPlaceApi.words(value["from"].string), CapOperationWords.list(value["operations"]))
        }
    }
}
