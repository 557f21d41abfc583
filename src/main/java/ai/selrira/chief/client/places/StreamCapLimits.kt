package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.client.get

import kotlinx.serialization.json.JsonElement

/** A consent's limits: what was allowed, when it ends, and how many turns remain. */
class StreamCapLimits(
    val capId: String,
    val expiresAt: String?,
    val turnsLeft: Int?,
    /** The operations allowed, each with what it may do. */
    val operations: List<Operation>,
) {
    /** One allowed operation and what it may do. */
    class Operation(
        val op: String,
        /** What the operation does, in plain terms, when given. */
        val does: String?,
        val category: String?,
    )

    companion object {
        /** Parses limits from chief's wire output. Null without a non-empty `capId`. */
        fun of(value: JsonElement): StreamCapLimits? {
            // An empty capId counts as absent, so limits without a usable id are dropped whole
            // rather than half-built.
            val capId = value["capId"].string?.takeIf { it.isNotEmpty() } ?: return null
            // A missing or non-array operations field gives an empty list; entries without an op
            // string are skipped instead of failing the whole parse.
            val operations = (value["operations"].array ?: emptyList()).mapNotNull { element ->
                val op = element["op"].string ?: return@mapNotNull null
                Operation(
                    op = op,
                    does = element["does"].string,
                    category = element["category"].string,
                )
            }
            return StreamCapLimits(
                capId = capId,
                expiresAt = value["expiresAt"].string,
                turnsLeft = value["turnsLeft"].int,
                operations = operations,
            )
        }
    }
}
