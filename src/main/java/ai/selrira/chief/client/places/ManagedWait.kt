package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** One reason the agent is waiting, with its reason and where to resolve it. */
class ManagedWait(
    val reason: String,
    val words: String?,
    val next: ManagedNext?,
) {
    /** A stable identity for a wait — its reason, words and next action. */
    val id: String
        get() = "${reason}|${words ?: ""}|${next?.words ?: next?.link ?: ""}"

    companion object {
        fun of(value: JsonElement): ManagedWait? {
            // A bare string is its own reason; an object is read by reason or code.
            AgentsPlaceApi.words(value.string)?.let { return ManagedWait(it, null, null) }
            // "code" is read only when "reason" is not a string. With neither, the entry is
            // dropped.
            val reason = AgentsPlaceApi.words(value["reason"].string ?: value["code"].string) ?: return null
            return ManagedWait(
                reason = reason,
                words = AgentsPlaceApi.words(value["words"].string),
                next = ManagedNext.of(value["next"]),
            )
        }

        // Supports several waits at once; two with the same id are one wait.
        fun list(element: JsonElement?): List<ManagedWait> {
            // The first wait with a given id is kept and the input order is preserved. A non-array
            // element gives an empty list.
            val seen = mutableSetOf<String>()
            return (element.array ?: emptyList())
                .mapNotNull { of(it) }
                .filter { seen.add(it.id) }
                .also {
                    // The filter above already makes each id unique, so this restates that rule.
                    check(ContractKind.POSTCONDITION, it.map { w -> w.id }.toSet().size == it.size) { "each wait once" }
                }
        }
    }

    init { pre(reason.isNotEmpty()) { "a wait names its reason" } }
}
