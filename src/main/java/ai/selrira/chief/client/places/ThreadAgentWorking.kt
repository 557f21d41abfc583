package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.obj

import kotlinx.serialization.json.JsonElement

/** One active agent, as the server sends it. `waiting` is kept only as an `approvalUrl`,
 *  when its `reason` is "approval". */
data class ThreadAgentWorking private constructor(
    val agentId: String,
    val words: String,
    val approvalUrl: String?,
) {
    /**
     * all() takes the first 20 raw elements before filtering, so malformed entries still use up
     * slots.
     */
    companion object {
        /** One entry, kept ONLY when its id is a UUID and its words are 1 to 500 characters;
         *  otherwise null. */
        fun of(element: JsonElement?): ThreadAgentWorking? {
            if (element == null) return null
            // Lowercased after the UUID check so the same id in different case de-dupes in all().
            val agentId = ThreadJson.text(element, "agentId", "agent_id")
                ?.takeIf { ChatApi.isUuid(it) }?.lowercase() ?: return null
            // Trimmed before the length check: "  hi  " keeps as "hi", and whitespace-only words
            // drop the agent.
            val words = ChatJson.text(element["words"])?.trim()?.takeIf { it.isNotEmpty() && it.length <= 500 }
                ?: return null
            val waiting = element["waiting"]?.takeIf { it.obj != null }
            // A bad or non-approval URL leaves approvalUrl null but never drops the agent.
            val approvalUrl = waiting
                ?.takeIf { ChatJson.text(it["reason"]) == "approval" }
                ?.let { ThreadJson.text(it, "approvalUrl", "approval_url") }
                ?.takeIf { it.startsWith("https://") && it.length <= 2000 && it.none(Char::isWhitespace) }
            return ThreadAgentWorking(agentId, words, approvalUrl)
        }

        /** All of them: capped at 20, then de-duped by id — first occurrence wins. */
        fun all(element: JsonElement?): List<ThreadAgentWorking> =
            (element?.array ?: emptyList()).take(20).mapNotNull(::of).distinctBy { it.agentId }
    }
}
