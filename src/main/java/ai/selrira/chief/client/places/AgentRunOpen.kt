package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.post
import kotlinx.serialization.json.JsonElement

class AgentRunOpen private constructor(
    val words: String,
    val url: String?,
    val machine: String?,
    val conversationId: String?,
    val messageId: String?,
) {
    /**
     * The constructor requires a thread link or a conversation id; make only builds one when that
     * holds.
     */
    init { post(url != null || conversationId != null) { "a way to open it" } }

    companion object {
        fun threadUrl(wire: JsonElement?): String? {
            val url = OverviewRead.words(wire, 120) ?: return null
            return if (url.startsWith("codex://threads/") &&
                url.removePrefix("codex://threads/").isUuid()) url else null
        }

        /** The app-open target for a card: its thread `url`, else the
          * conversation plus the entry to open. Null when it has neither a
          * thread link nor both ids. */
        fun of(wire: JsonElement?): AgentRunOpen? {
            if (wire?.obj == null) return null
            return make(
                url = threadUrl(wire["url"]),
                machine = wire["machine"],
                conversationId = wire["conversationId"],
                messageId = wire["messageId"],
            )
        }

        /** The run's `openInApp` link, else its `liveEntry` ids. */
        fun ofRun(wire: JsonElement?): AgentRunOpen? {
            if (wire?.obj == null) return null
            return make(
                url = threadUrl(wire["openInApp"]["url"]),
                machine = wire["openInApp"]["machine"],
                conversationId = wire["liveEntry"]["conversationId"],
                messageId = wire["liveEntry"]["messageId"],
            )
        }

        /**
         * A thread link alone is enough, but ids count only as a pair of isUuid values; the title
         * then reads "Open" rather than "Open in ChatGPT".
         */
        fun make(
            url: String?,
            machine: JsonElement?,
            conversationId: JsonElement?,
            messageId: JsonElement?,
        ): AgentRunOpen? {
            val thread = OverviewRead.id(conversationId)?.takeIf { it.isUuid() }
            val entry = OverviewRead.id(messageId)?.takeIf { it.isUuid() }
            if (url == null && (thread == null || entry == null)) return null
            val title = if (url != null) "Open in ChatGPT" else "Open"
            // The machine, worded, only alongside a thread link.
            val naming = url?.let { OverviewRead.words(machine, 80) }
            // Each id is kept only when the other is present, so a link with one stray id carries
            // neither.
            return AgentRunOpen(
                words = title,
                url = url,
                machine = naming,
                // Both ids lowercase, and only as a pair.
                conversationId = if (entry != null) thread?.lowercase() else null,
                messageId = if (thread != null) entry?.lowercase() else null,
            )
        }
    }
}
