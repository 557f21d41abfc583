/*
 * Validates a JSON group-reply object into a ThreadGroupReply and returns null for the whole reply
 * when any field or any contribution row fails its check. The lead id, coverage and optional
 * primary message id are read first, each accepting a snake or camel key spelling. Each row then
 * becomes a GroupContribution, and the finished set of rows is checked as a whole.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

data class ThreadGroupReply(
    val leadId: String,
    val coverage: String,
    val primary: String?,
    internal val contributions: List<GroupContribution>,
) {
    companion object {
        internal fun read(element: JsonElement?): ThreadGroupReply? {
            if (element == null || element is JsonNull) return null
            val leadId = (element["lead_agent_id"] ?: element["leadAgentId"]).string
                ?.takeIf(ChatApi.Companion::isUuid) ?: return null
            val coverage = element["coverage"].string
                ?.takeIf { it in setOf("pending", "complete", "unavailable") } ?: return null
            val primary = (element["primary_message_id"] ?: element["primaryMessageId"]).string
            val rows = element["contributions"].array ?: return null
            if (rows.size > 1_000) return null
            if (primary != null && !ChatApi.isUuid(primary)) return null
            // The return null inside this inline map leaves read itself, so one bad row discards
            // the entire reply, not only that row.
            val values = rows.map { row ->
                val agentId = (row["agent_id"] ?: row["agentId"]).string
                    ?.takeIf(ChatApi.Companion::isUuid) ?: return null
                val name = row["name"].string
                    ?.takeIf { it.isNotBlank() && it.length <= 400 } ?: return null
                val state = row["state"].string
                    ?.takeIf { it in setOf("pending", "offered", "pickup", "selected", "unavailable") }
                    ?: return null
                GroupContribution(agentId, name, state)
            }
            // Contributions must be non-empty, unique per agent and include the lead.
            if (values.map(GroupContribution::id).toSet().size != values.size ||
                values.isEmpty() || values.none { it.id == leadId }
            ) return null
            return ThreadGroupReply(leadId, coverage, primary, values)
        }
    }
}
