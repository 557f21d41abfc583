package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * A row in the conversation list.
 */
data class ConversationRow(
    val id: String,
    val kind: ConversationKind,
    val title: String,
    val unread: Int = 0,
    val waiting: Int = 0,
    val updatedAt: Instant? = null,
    val preview: String? = null,
    val ended: Boolean = false,
    /** The unread dot, independent of [unread]. */
    val markedUnread: Boolean = false,
    /** Whether this is the space's default chat. */
    val isDefault: Boolean = false,
    val agentId: String? = null,
    val agentSlug: String? = null,
    /** The space this chat lives in, when the server names one. */
    val spaceId: String? = null,
    /** When the chat began, or `null` when the server does not say. */
    val createdAt: Instant? = null,
    /**
     * This conversation plus its earlier chats. Either empty, or it holds
     * this chat, each chat once.
     */
    val history: List<ConversationRow>,
    /** The shared-side id of this chat, if any; [id] is the chat to open. */
    val sharedId: String? = null,
) {
    init {
        pre(id.isNotEmpty() && title.isNotEmpty()) { "a conversation has an id and a title" }
        pre(unread >= 0 && waiting >= 0) { "counts are not negative" }
        // Parsed entries keep these two rules because of() filters history: it drops repeats,
        // keeping the first copy, and empties a history that lacks this chat or holds only it.
        pre(history.isEmpty() || history.any { it.id == id }) { "an entry's history holds the chat in use" }
        pre(history.map { it.id }.toSet().size == history.size) { "each earlier chat once" }
    }

    /** Whether the row shows as unread: a count or the unread dot. */
    val showsUnread: Boolean get() = unread > 0 || markedUnread

    companion object {
        /**
         * Reads one entry, or `null` when it carries neither an id nor a
         * conversationId.
         */
        fun of(value: JsonElement): ConversationRow? {
            // An entry with neither field yields null, and mapNotNull silently skips such entries
            // inside a history.
            val id = ChatJson.text(get(value, "id"))
                ?: ChatJson.text(get(value, "conversationId")) ?: return null
            // A missing or unknown kind counts as OWN; "box" and "space" both map to SPACE.
            val kindName = get(value, "kind").string ?: "own"
            val kind = when (kindName) {
                "box", "space" -> ConversationKind.SPACE
                "shared" -> ConversationKind.SHARED
                else -> ConversationKind.OWN
            }
            // A leading @ is stripped, so both spellings give one slug; a bare "@" becomes null
            // rather than an empty slug.
            val agentSlug = ChatJson.text(get(value, "agentSlug"))
                ?.removePrefix("@")?.ifEmpty { null }
            // Fallback order: title, metadata.title, "@" plus slug, then a fixed label by kind, so
            // the last step is never empty.
            val title = ChatJson.text(get(value, "title"))
                ?: ChatJson.text(get(get(value, "metadata"), "title"))
                ?: agentSlug?.let { "@$it" }
                ?: if (kind == ConversationKind.SHARED) "Shared conversation" else "Conversation"

            // A history is kept only when it holds this chat and at least one
            // other; duplicate entries are dropped.
            val history = get(value, "history").array
                ?.mapNotNull(::of)
                ?.distinctBy { it.id }
                ?.takeIf { it.any { e -> e.id == id } && it.size != 1 }
                ?: emptyList()

            // updatedAt takes the first date found in this order. preview may be a plain string or
            // an object carrying "line" and "at". Absent booleans read as false, and ended comes
            // from "left".
            return ConversationRow(
                id = id,
                kind = kind,
                title = title,
                unread = ChatJson.count(get(value, "unread")),
                waiting = ChatJson.count(get(value, "waiting")),
                updatedAt = ChatJson.date(get(value, "updatedAt"))
                    ?: ChatJson.date(get(value, "lastActiveAt"))
                    ?: ChatJson.date(get(get(value, "preview"), "at"))
                    ?: ChatJson.date(get(value, "startedAt")),
                preview = ChatJson.text(get(value, "preview"))
                    ?: ChatJson.text(get(get(value, "preview"), "line"))
                    ?: ChatJson.text(get(value, "lastMessage")),
                ended = get(value, "left").bool == true,
                markedUnread = get(value, "markedUnread").bool == true,
                isDefault = get(value, "isDefault").bool == true,
                agentId = ChatJson.text(get(value, "agentId")),
                agentSlug = agentSlug,
                spaceId = ChatJson.text(get(value, "spaceId")),
                createdAt = ChatJson.date(get(value, "createdAt")),
                history = history,
                sharedId = ChatJson.text(get(value, "sharedId")),
            )
        }
    }
}
