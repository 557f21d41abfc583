/*
 * Turns one JSON row into a checked view of a listed connection, and lets callers match that view
 * against a reference. The companion's of reads each field through OverviewRead and the row-part
 * parsers, caps list lengths and text sizes, and fills fallbacks. It then hands the result to the
 * constructor, whose init rejects rows missing a ref, name or line, or with a count below one.
 * After that, grantTarget and answers only read the stored fields.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One row as a person reads it.
 */
class AgentRowView(
    val ref: String,
    val agentId: String?,
    val grantIds: List<String>,
    val deviceId: String?,
    val kind: RowKind,
    val section: String,
    val name: String,
    val about: String,
    val line: String,
    val status: StatusWords,
    val computer: RowComputer?,
    val lastUse: LastUse,
    val reach: RowReach,
    val paused: Boolean,
    /** When it next runs, as sent. */
    val nextRunAt: String?,
    /** The path the row leads to. */
    val path: String,
    val actions: RowActions,
    /** How many connections it stands for, at least itself. */
    val count: Int,
    /** Every connection the row stands for, at least itself. */
    val members: List<RowMember>,
    /** A fix to offer, if any. */
    val fix: YourChiefFix?,
    /** The connection's own face when it sent one. */
    val face: String?,
) {
    init {
        // In of, line falls back to about, and about falls back to name. So a parsed row gets a
        // line whenever it has a name.
        pre(ref.isNotEmpty() && name.isNotEmpty() && line.isNotEmpty()) {
            "a row has a ref, a name and a line"
        }
        // of clamps the sent count with maxOf, so a sent 0 or -3 becomes 1 and never trips this.
        // Direct callers must keep the rule themselves.
        pre(count >= 1) { "a row stands for at least itself" }
    }

    /** The agent's id, else the first grant's. */
    val grantTarget: String?
        get() = agentId ?: grantIds.firstOrNull()

    /**
     * The row answers to a reference you hand it, ignoring case.
     */
    fun answers(reference: String): Boolean {
        // Both sides are lowercased before comparing. The checks run through ref, agentId,
        // deviceId, grant ids and then members, and the first match returns true. A null agentId
        // or deviceId never matches.
        val ask = reference.lowercase()
        if (ref.lowercase() == ask) return true
        if (agentId?.lowercase() == ask) return true
        if (deviceId?.lowercase() == ask) return true
        if (grantIds.any { it.lowercase() == ask }) return true
        return members.any { it.ref.lowercase() == ask }
    }

    companion object {
        /**
         * Returns null when the element is not an object or has no readable ref or name. Every
         * other field falls back to a default instead of failing.
         */
        fun of(element: JsonElement?): AgentRowView? {
            if (element.obj == null) return null
            val ref = OverviewRead.id(element["ref"]) ?: return null
            val name = OverviewRead.words(element["name"], 200) ?: return null
            val kind = RowKind.of(element["kind"].string)
            val deviceId = OverviewRead.id(element["deviceId"])
            val about = OverviewRead.words(element["about"], 200) ?: name
            // Only the first 1000 members are read, and unreadable ones are dropped. An empty
            // result is replaced below by a single member built from the row's own ref, deviceId
            // and kind.
            val members = (element["members"].array ?: emptyList())
                .take(1000)
                .mapNotNull { RowMember.of(it) }
            val agentId = OverviewRead.id(element["agentId"])
            // At most 50 grant ids are read, in order, so grantTarget takes the first readable one
            // when agentId is absent.
            val grantIds = (element["grantIds"].array ?: emptyList())
                .take(50)
                .mapNotNull { OverviewRead.id(it) }
            val view = AgentRowView(
                ref = ref,
                agentId = agentId,
                grantIds = grantIds,
                deviceId = deviceId,
                kind = kind,
                section = OverviewRead.words(element["section"], 40) ?: "none",
                name = name,
                about = about,
                line = OverviewRead.words(element["line"], 500) ?: about,
                status = StatusWords.of(element["status"]),
                computer = RowComputer.of(element["computer"]),
                lastUse = LastUse.of(element["lastUse"]),
                reach = RowReach.of(element["reach"]),
                paused = element["paused"].bool == true,
                nextRunAt = OverviewRead.words(element["nextRunAt"], 64),
                path = OverviewRead.words(element["path"], 300) ?: "/agents",
                actions = RowActions.of(element["actions"]),
                count = maxOf(1, element["count"].int ?: 1),
                // A row with no members stands for itself.
                members = if (members.isEmpty()) listOf(RowMember(ref, deviceId, kind)) else members,
                fix = YourChiefFix.of(element["fix"]),
                face = agentFaceOf(element["face"]),
            )
            // This holds because members is replaced with the row itself whenever none were read.
            check(ContractKind.POSTCONDITION, view.members.isNotEmpty()) {
                "a row has at least itself to remove"
            }
            return view
        }
    }
}
