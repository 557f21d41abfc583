/*
 * Parses one delivery status from loosely shaped JSON, accepting camelCase or snake_case keys for
 * most fields.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool

import java.time.Instant

import kotlinx.serialization.json.JsonElement

data class WorkDelivery(
    val state: String,
    val updatedAt: Instant?,
    val messageId: String?,
    val id: String?,
    val retryable: Boolean,
    val terminal: Boolean,
    val taskComplete: Boolean?,
    val recovered: Boolean,
    val returnedToParent: Boolean,
    val responseComplete: Boolean,
    val responseWithheld: Boolean,
) {
    companion object {
        fun of(value: JsonElement?): WorkDelivery? {
            // Returns null when the state text is missing or is none of the seven listed values,
            // and nothing else is read in that case.
            val state = ChatJson.text(get(value, "state"))?.takeIf { it in setOf(
                "pending", "retrying", "delivered", "withheld", "outcome_unknown", "superseded", "exhausted") } ?: return null
            val id = ChatJson.text(get(value, "id"))?.takeIf { ChatApi.isUuid(it) }
            // retryable is true only when the flag is exactly true and id passed ChatApi.isUuid,
            // so a retrying state with retryable true but no id gives false. taskComplete keeps
            // whatever .bool yields, null included, while the other flags need exactly true.
            // retryable, terminal and recovered are read only under camelCase keys.
            return WorkDelivery(
                state, ChatJson.date(get(value, "updatedAt") ?: get(value, "updated_at")),
                ChatJson.text(get(value, "messageId") ?: get(value, "message_id"))?.takeIf { ChatApi.isUuid(it) },
                id, get(value, "retryable").bool == true && id != null, get(value, "terminal").bool == true,
                (get(value, "taskComplete") ?: get(value, "task_complete")).bool,
                get(value, "recovered").bool == true, (get(value, "returnedToParent") ?: get(value, "returned_to_parent")).bool == true,
                (get(value, "responseComplete") ?: get(value, "response_complete")).bool == true,
                (get(value, "responseWithheld") ?: get(value, "response_withheld")).bool == true
            )
        }
    }
}
