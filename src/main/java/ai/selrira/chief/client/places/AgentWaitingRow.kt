package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One row on an agent's waiting line. [path] is the in-app route the row opens.
 */
class AgentWaitingRow(
    val ref: String,
    private val kind: RowKind,
    val path: String,
) {
    init {
        pre(ref.isNotEmpty()) { "a row has a ref" }
    }

    companion object {
        fun of(value: JsonElement): AgentWaitingRow? {
            // A row without a readable ref is skipped by returning null.
            val ref = OverviewRead.id(get(value, "ref")) ?: return null
            val kind = RowKind.of(get(value, "kind").string)
            // A path that does not read becomes "/agents", so every row still opens somewhere.
            val path = OverviewRead.words(get(value, "path"), 300) ?: "/agents"
            return AgentWaitingRow(ref, kind, path)
        }
    }
}
