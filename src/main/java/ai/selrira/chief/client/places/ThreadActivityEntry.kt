package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string

import java.time.Instant

import kotlinx.serialization.json.JsonElement

/** One activity entry — a tool call or an assistant update. */
data class ThreadActivityEntry private constructor(
    /** thread-scoped sequence number; entries sort by it */
    val seq: Int,
    /** "activity" or "assistant.*" */
    private val kind: String,
    val summary: String,
    val lifecycle: String?,
    val toolName: String?,
    val text: String?,
    val at: Instant?,
) {
    /** True for assistant.* events. */
    val commentary: Boolean get() = kind.startsWith("assistant.")

    /**
     * Both all-or-nothing checks below return null, so a missing seq or kind drops just this
     * event, never the page.
     */
    companion object {
        /** A decoder for one event — isolated so ONE malformed entry is skipped,
         *  never sinking the page. */
        fun of(event: JsonElement): ThreadActivityEntry? {
            val seq = ThreadJson.int(event, "seq") ?: return null
            val kind = ThreadJson.text(event, "kind") ?: return null
            val data = event["data"]
            // Keeps "activity" events, and assistant.* events only when their data carries phase
            // "commentary"; an assistant event without data is dropped.
            if (kind != "activity" && !(kind.startsWith("assistant.") && data != null
                        && ThreadJson.text(data, "phase") == "commentary")) return null
            // Summary prefers data.summary, then data.title, then "Assistant update". The time
            // prefers data.observedAt over the event's own createdAt.
            return ThreadActivityEntry(
                seq = seq,
                kind = kind,
                summary = data?.let { ThreadJson.text(it, "summary") ?: ThreadJson.text(it, "title") }
                    ?: "Assistant update",
                lifecycle = data?.let { ThreadJson.text(it, "lifecycle") },
                toolName = data?.let { ThreadJson.text(it, "toolName", "tool_name") },
                text = data["text"].string
                    ?: data["delta"].string,
                at = (data?.let { ThreadJson.text(it, "observedAt", "observed_at") }
                    ?: ThreadJson.text(event, "createdAt", "created_at"))
                    ?.let { ChiefTime.date(it) },
            )
        }
    }
}
