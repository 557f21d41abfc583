package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** An agent in the user's directory, with the thread it is talked to in and the counts that say
 *  what wears a mark. A thread that is not two-way is marked by the `twoWay` field. */
data class DirectoryAgent(
    val agentId: String,
    val handle: String,
    val purpose: String?,
    val conversationId: String,
    val preview: String?,
    val lastAt: Instant?,
    val unread: Int,
    val waiting: Int,
    val twoWay: Boolean,
    val paused: Boolean,
    val statusWhy: String?,
    val owedWork: Int,
    val legacyPauseReady: Boolean,
    /** The row this agent is placed under, or null for none (see [DirectoryRows.placeable]). */
    val rowKey: String?,
    val muted: Boolean,
    val hidden: Boolean,
    val news: Int,
    val archiveKey: String?,
    val archive: DirectoryListedArchive?,
) {
    /**
     * Alias so agents share the `id` name that archived rows also have.
     */
    val id: String get() = agentId

    /**
     * Only `unread` shows the unread mark; `waiting`, `news` and `owedWork` do not count toward
     * it.
     */
    val showsUnread: Boolean get() = unread > 0

    init {
        // Construction throws rather than making an agent that lacks any of these; [of] returns
        // null instead when one is absent.
        pre(agentId.isNotEmpty() && handle.isNotEmpty() && conversationId.isNotEmpty()) {
            "an agent, by its id, handle and conversation"
        }
        pre(unread >= 0 && waiting >= 0 && news >= 0 && owedWork >= 0) { "counts are not negative" }
        // [of] applies the same `placeable` test and drops a failing key, so a decoded agent never
        // trips this check.
        pre(rowKey == null || rowKey.let(DirectoryRows::placeable)) { "an agent's row key" }
        pre(archiveKey == null || archiveKey.let(DirectoryRows::archivable)) { "an archive key" }
    }

    companion object {
        /** Decode one directory agent, or null when its id, handle or conversation is missing.
         *  A row key that cannot be placed is dropped rather than refusing the agent. */
        fun of(value: JsonElement): DirectoryAgent? {
            val agentId = ChatJson.text(value["agentId"]) ?: return null
            val handle = ChatJson.text(value["handle"]) ?: return null
            val conversationId = ChatJson.text(value["conversationId"]) ?: return null
            val paused = value["paused"].bool ?: false
            // Absent flags default to false, except `twoWay`, which defaults to true. A thread is
            // one-way only when the field says so.
            return DirectoryAgent(
                agentId = agentId,
                handle = handle,
                purpose = ChatJson.text(value["purpose"]),
                conversationId = conversationId,
                preview = ChatJson.text(value["preview"]),
                lastAt = ChatJson.date(value["lastAt"]),
                unread = ChatJson.count(value["unread"]),
                waiting = ChatJson.count(value["waiting"]),
                twoWay = value["twoWay"].bool ?: true,
                paused = paused,
                statusWhy = ChatJson.text(value["statusWhy"]),
                owedWork = ChatJson.count(value["owedWork"]),
                legacyPauseReady = value["legacyPauseReady"].bool ?: false,
                rowKey = ChatJson.text(value["rowKey"])?.takeIf { DirectoryRows.placeable(it) },
                muted = value["muted"].bool ?: false,
                hidden = value["hidden"].bool ?: false,
                news = ChatJson.count(value["news"]),
                archiveKey = DirectoryRows.archiveKey(value["archiveKey"]),
                archive = DirectoryListedArchive.of(value["archive"]),
            )
        }
    }
}
