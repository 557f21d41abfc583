package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.WorkProgress
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** One turn of a thread, as read from its JSON record. */
data class ThreadTurn(
    val id: String,
    val state: String,
    val clientKey: String? = null,
    val userMessageId: String? = null,
    val assistantMessageId: String? = null,
    val operationId: String? = null,
    val machine: String? = null,
    val cloud: Boolean = false,
    val activity: List<String> = emptyList(),
    val answeredAt: Instant? = null,
    val error: String? = null,
    /** The partial answer so far; empty when there is none. */
    val partial: String = "",
    /** The turn's record cells ([ThreadTurnRecord]). */
    val record: ThreadTurnRecord = ThreadTurnRecord(),
    /** The work progress, or `null` when the record carries none. */
    val progress: WorkProgress? = null,
    /** The turn answering this one; while it is set, this turn does not count as running. */
    val respondingTurnId: String? = null,
) {
    init {
        // Construction fails on an empty id or state; of() falls back to "queued" when the record
        // has no state.
        pre(id.isNotEmpty() && state.isNotEmpty()) { "a turn has an id and a state" }
    }

    /** A turn is in flight while it is neither terminal nor resolved. */
    val running: Boolean
        get() = respondingTurnId == null &&
            answeredAt == null &&
            state !in setOf("completed", "failed", "interrupted", "unknown")

    companion object {
        fun of(value: JsonElement): ThreadTurn? {
            // "turnId" wins over "id"; a record with neither yields null instead of reaching the
            // check in init.
            val id = ChatJson.text(value["turnId"]) ?: ChatJson.text(value["id"]) ?: return null
            // An item may be a bare string or an object with "text" or "summary"; items with none
            // of these are dropped.
            val activity = (value["activity"].array ?: emptyList()).mapNotNull { item ->
                item.string ?: ChatJson.text(item["text"]) ?: ChatJson.text(item["summary"])
            }
            // Only events of kind "activity" count, and a summary wins over text.
            val publicLines = (value["publicActivity"]["events"].array ?: emptyList()).mapNotNull { event ->
                if (event["kind"].string != "activity") return@mapNotNull null
                ChatJson.text(event["data"]["summary"]) ?: ChatJson.text(event["data"]["text"])
            }
            // Plain activity comes before public lines and only the last 20 are kept, so 15 plain
            // plus 10 public lines leave the last 10 plain and all 10 public.
            return ThreadTurn(
                id = id,
                state = ChatJson.text(value["state"]) ?: "queued",
                clientKey = ChatJson.text(value["clientMessageKey"]),
                userMessageId = ChatJson.text(value["userMessageId"]),
                assistantMessageId = ChatJson.text(value["assistantMessageId"]),
                operationId = ChatJson.text(value["operationId"]),
                machine = ChatJson.text(value["machineLabel"]) ?: ChatJson.text(value["machine"]),
                cloud = value["cloud"].bool == true,
                activity = (activity + publicLines).takeLast(20),
                answeredAt = ChatJson.date(value["answeredAt"]),
                error = ChatJson.text(value["lastError"]) ?: ChatJson.text(value["error"]),
                partial = ChatJson.text(value["partial"]).orEmpty(),
                record = ThreadTurnRecord.of(value),
                progress = WorkProgress.of(value["progress"]),
                respondingTurnId = ChatJson.text(value["respondingTurnId"] ?: value["responding_turn_id"]),
            )
        }
    }
}
