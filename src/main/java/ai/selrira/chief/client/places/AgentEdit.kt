package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/**
 * The fields one edit changes. A null field is left untouched.
 *
 * Each field's bound is checked here, so the mistake is caught before the call rather than after
 * it.
 */
data class AgentEdit(
    val purpose: String? = null,
    val responsibilities: String? = null,
    val schedule: AgentSchedule? = null,
    val clearsSchedule: Boolean = false,
    val budget: Map<String, Number>? = null,
    val wakeByPeers: Boolean? = null,
    val twoWay: Boolean? = null,
) {
    init {
        // Blank text fails even when short, so "" or "   " is rejected; the length counts UTF-16
        // characters.
        pre(purpose == null || (purpose.isNotBlank() && purpose.length <= 300)) {
            "1 to 300 characters"
        }
        // Unlike purpose, an empty string passes here.
        pre(responsibilities == null || responsibilities.length <= 40_000) {
            "standing words of at most 40000 characters"
        }
        // Every key must be non-empty and every value no lower than zero once cut to an Int.
        pre(budget == null || budget.all { (key, value) -> key.isNotEmpty() && value.toInt() >= 0 }) {
            "limits are whole numbers, not negative"
        }
        // The fields list reports "schedule" for either one, so allowing both would leave it
        // unclear which was meant.
        pre(!clearsSchedule || schedule == null) {
            "a schedule is set or removed, not both"
        }
    }

    /** Nothing to change. */
    val isEmpty: Boolean
        get() = purpose == null && responsibilities == null && schedule == null &&
            !clearsSchedule && budget == null && wakeByPeers == null && twoWay == null

    /** The names of the fields this edit sets. */
    val fields: List<String>
        get() = listOf(
            "purpose" to (purpose != null),
            "responsibilities" to (responsibilities != null),
            "schedule" to (schedule != null || clearsSchedule),
            "budget" to (budget != null),
            "wakeByPeers" to (wakeByPeers != null),
            "twoWay" to (twoWay != null),
        ).filter { it.second }.map { it.first }
}
