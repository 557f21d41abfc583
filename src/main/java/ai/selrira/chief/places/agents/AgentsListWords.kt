package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre

/**
 * The pure word rules behind the Agents tab's rows: the summary line,
 * the collapsed section header, and the connections line.
 */
object AgentsListWords {

    /** The summary line: "3 active". */
    fun active(count: Int): String {
        pre(count >= 0) { "a count is not negative" }
        return "$count active"
    }

    /** The folded section's row — "n not seen lately ⌄" expanded,
     * "n not seen lately ›" otherwise. */
    fun notSeen(count: Int, expanded: Boolean): String {
        // Zero breaks the contract, since a fold holds at least one row.
        pre(count > 0) { "a fold holds at least one" }
        val chevron = if (expanded) "⌄" else "›"
        return "$count not seen lately $chevron"
    }

    /** The connections section's line: "2 devices live under
     * Settings › Devices". Names the device when there's one. */
    fun devices(names: List<String>): String {
        // An empty list, or any empty name, breaks the contract.
        pre(names.isNotEmpty() && names.all { it.isNotEmpty() }) { "at least one device, by its name" }
        // Only a single device is named; two names give "2 devices live under Settings › Devices".
        return when (names.size) {
            1 -> {
                val name = names[0]
                "1 device ($name) lives under Settings › Devices"
            }
            else -> "${names.size} devices live under Settings › Devices"
        }
    }
}
