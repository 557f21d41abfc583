package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/** One person on the memory map, with their weekly activity counts. */
data class MemoryPerson(
    val id: String, val name: String?, val state: String?, val close: Boolean?, val removed: Boolean?,
    val contact: String?, val addresses: List<String>, val weekly: List<Int>, val onChief: Boolean,
) {
    init {
        // of() never trips these checks because it drops empty ids and clamps counts. Direct
        // construction with an empty id or a negative count fails.
        pre(id.isNotEmpty()) { "a person is named by an id" }
        pre(weekly.all { it >= 0 }) { "a week's count is not negative" }
    }

    /** The title shown: the trimmed name, or the id when there is none. */
    val title: String get() = name?.trim()?.takeIf { it.isNotEmpty() } ?: id

    /** Whether this reading places the person in the close ring. */
    val isClose: Boolean get() = close == true || state == "close"

    /** Whether this reading marks the person as removed. */
    val isRemoved: Boolean get() = removed == true || state == "removed"

    /** Total activity across all weeks. */
    val activityTotal: Int get() = weekly.sum()

    companion object {
        /** Parses one person out of the wire; negative counts become zero and non-string addresses are dropped. */
        fun of(value: JsonElement): MemoryPerson? {
            // A missing or empty id gives null, not a failed construction.
            val id = get(value, "id").string?.takeIf { it.isNotEmpty() } ?: return null
            val activity = get(value, "activity")
            // The activity is either the array itself or an object holding it under "weekly".
            val binned = activity.array ?: get(activity, "weekly").array
            // A count getInt cannot read becomes 0, and a negative one is clamped, so [3, -2]
            // gives [3, 0]. Any present, non-null chiefAccount value, even false, makes onChief
            // true.
            return MemoryPerson(
                id,
                get(value, "name").string,
                get(value, "state").string,
                get(value, "close").bool,
                get(value, "removed").bool,
                get(value, "contact").string,
                get(value, "addresses").array?.mapNotNull { it.string } ?: emptyList(),
                binned?.map { maxOf(0, it.int ?: 0) } ?: emptyList(),
                get(value, "chiefAccount")?.let { !isNull(it) } ?: false,
            )
        }
    }
}
