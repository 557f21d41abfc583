/*
 * Reads a run entry from the first block typed "staff_run". A missing cycle id, one that fails
 * isUuid, a missing slug or a missing seq gives null, while machine is optional. The cycle id is
 * stored lowercased.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

import kotlinx.serialization.json.JsonElement

data class ThreadRunEntry(
    val cycleId: String,
    val slug: String,
    val seq: Int,
    val machine: String?,
) {
    abstract class State

    fun line(state: State): String {
        // Seq 3 on machine "m1" gives "Run #3 on m1", and with no machine it gives "Run #3".
        val location = machine?.let { " on $it" }.orEmpty()
        val line = "Run #$seq$location"
        check(ContractKind.POSTCONDITION, line.startsWith("Run #$seq")) { "the run first" }
        return line
    }

    companion object {
        fun of(blocks: List<JsonElement>): ThreadRunEntry? {
            val b = blocks.firstOrNull { it["type"].string == "staff_run" } ?: return null
            val cycleId = OverviewRead.id(b["cycle_id"] ?: b["cycleId"])
                ?.takeIf(::isUuid) ?: return null
            val slug = OverviewRead.words(b["slug"], 80) ?: return null
            val seq = b["seq"].int ?: return null
            return ThreadRunEntry(
                cycleId = cycleId.lowercase(),
                slug = slug,
                seq = seq,
                machine = OverviewRead.words(b["machine"], 80),
            )
        }
    }
}
