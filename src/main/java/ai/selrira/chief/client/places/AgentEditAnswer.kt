package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import kotlinx.serialization.json.JsonElement

/**
 * What an applied edit reports: the fields it actually changed and the revision it left the agent
 * on.
 */
class AgentEditAnswer(
    val revision: Int?,
    /** True when it checked and changed nothing. */
    val dryRun: Boolean,
    val changed: List<String>,
    val addedRules: List<String>,
    val revokedRules: List<String>,
    /** The schedule, restated in words. */
    val schedule: String?,
) {
    companion object {
        fun of(answer: JsonElement): AgentEditAnswer {
            val changes = answer["changes"]
            // Several columns map to one field name, such as any two "cadence…" keys both becoming
            // "schedule", so distinct is what keeps each name once. Sorting fixes the order. When
            // changes is missing or not an object, the list is empty.
            val changed = changes.obj?.keys?.sorted()?.map(::field)?.distinct().orEmpty()
            // The rule lists under changes win over the ones at the top level.
            val responsibilities = changes["responsibilities"] ?: answer["responsibilities"]
            // A rule may be a plain string or an object with "text"; anything else is dropped.
            val edit = AgentEditAnswer(
                revision = answer["revision"].int,
                dryRun = answer["dryRun"].bool ?: false,
                changed = changed,
                addedRules = (responsibilities["add"] ?: responsibilities["added"])
                    .array.orEmpty().mapNotNull { it.string ?: it["text"].string },
                revokedRules = (responsibilities["revoke"] ?: responsibilities["revoked"])
                    .array.orEmpty().mapNotNull { it.string ?: it["text"].string },
                schedule = answer["cadence"]["words"].string,
            )
            // This holds because of the distinct above.
            post(edit.changed.toSet().size == edit.changed.size) { "each field once" }
            return edit
        }

        /** A changed column, named the way the edit was given. */
        fun field(column: String): String = when {
            // Prefix matches fold every column of a group into one name.
            column.startsWith("cadence") -> "schedule"
            column.startsWith("profile") -> "profile"
            column == "budgets" -> "budget"
            column == "wake_by_peers" -> "wakeByPeers"
            column == "two_way" -> "twoWay"
            else -> column
        }
    }
}
