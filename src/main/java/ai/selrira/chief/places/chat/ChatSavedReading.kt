package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ConversationKind
import ai.selrira.chief.client.places.ConversationOpen
import ai.selrira.chief.client.places.ConversationRow
import ai.selrira.chief.client.places.Directory
import ai.selrira.chief.contract.post
import java.time.Instant
import java.time.format.DateTimeParseException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

/**
 * One parsed snapshot of a directory read, kept as the pre-formed rows the UI
 * consumes.
 *
 * [of] bounds the rows it writes. On the way back in, entries that are not usable
 * are dropped so a good one is never lost with them.
 */
@Serializable
class ChatSavedReading(
    private val schema: Int = SCHEMA,
    val rows: List<Row> = emptyList(),
    val defaultId: String? = null,
    /** The raw body as it arrived. */
    private val answer: String? = null,
) {
    /** Every row this restored, de-duplicated. */
    val conversationRows: List<ConversationRow>
        get() = rows.mapNotNull(Row::row).distinctBy { it.id }

    /** The stored body, re-parsed into the directory it once was. */
    val directory: Directory?
        get() {
            val raw = answer ?: return null
            // A stored body that is not JSON, or that Directory.of rejects, gives null instead of
            // failing the whole restore.
            return try {
                Directory.of(ChiefJson.format.parseToJsonElement(raw))
            } catch (e: SerializationException) {
                null
            } catch (e: ChiefError) {
                null
            }
        }

    @Serializable
    class Row(
        private val id: String,
        private val kind: String,
        private val title: String,
        private val unread: Int,
        private val waiting: Int,
        private val updatedAt: String? = null, // Instant.toString()
        private val preview: String? = null,
        private val ended: Boolean = false,
        private val markedUnread: Boolean = false,
        private val isDefault: Boolean = false,
        private val agentId: String? = null,
        private val agentSlug: String? = null,
        private val spaceId: String? = null,
        private val createdAt: String? = null,
        private val history: List<Row> = emptyList(),
        // The stable handle a shared row reopens by.
        private val sharedId: String? = null,
    ) {
        /** Back to a live row; null when this entry is not usable. */
        fun row(): ConversationRow? {
            if (id.isEmpty() || title.isEmpty() || unread < 0 || waiting < 0) return null
            // An entry with an empty id or title, or a negative count, is dropped as a whole, and
            // conversationRows and history both skip it through mapNotNull.
            val seen = history.mapNotNull(Row::row).distinctBy { it.id }
            // An unknown kind falls back to OWN, and an unparseable timestamp becomes null, so
            // neither loses the row. History survives only when it has at least two usable entries
            // and one of them is this row; a history holding just the row itself comes back empty.
            return ConversationRow(
                id = id,
                kind = ConversationKind.entries.firstOrNull { it.raw == kind } ?: ConversationKind.OWN,
                title = title,
                unread = unread,
                waiting = waiting,
                updatedAt = updatedAt?.let(::instant),
                preview = preview,
                ended = ended,
                markedUnread = markedUnread,
                isDefault = isDefault,
                agentId = agentId,
                agentSlug = agentSlug,
                // A restored space id is kept only when it has the 26-character shape
                // ConversationOpen can target.
                spaceId = spaceId?.takeIf { it.length == 26 && ConversationOpen.supportsTarget(it) },
                createdAt = createdAt?.let(::instant),
                history = if (seen.size > 1 && seen.any { it.id == id }) seen else emptyList(),
                // Only a uuid is kept as the handle a shared row reopens by.
                sharedId = sharedId?.takeIf(ChatApi::isUuid),
            )
        }

        companion object {
            /**
             * Timestamps are stored through Instant.toString, which instant reads back. The space
             * id and shared id are written as they are and checked only when restored.
             */
            fun of(row: ConversationRow): Row = Row(
                id = row.id,
                kind = row.kind.raw,
                title = row.title,
                unread = row.unread,
                waiting = row.waiting,
                updatedAt = row.updatedAt?.toString(),
                preview = row.preview,
                ended = row.ended,
                markedUnread = row.markedUnread,
                isDefault = row.isDefault,
                agentId = row.agentId,
                agentSlug = row.agentSlug,
                spaceId = row.spaceId,
                createdAt = row.createdAt?.toString(),
                history = row.history.map(::of),
                sharedId = row.sharedId,
            )
        }
    }

    companion object {
        private const val SCHEMA = 2

        fun of(
            rows: List<ConversationRow>,
            defaultId: String?,
            answer: String?,
        ): ChatSavedReading {
            // Bounded: at most 500 rows are kept.
            val reading = ChatSavedReading(
                rows = rows.take(500).map(Row::of),
                defaultId = defaultId,
                answer = answer,
            )
            // This holds because of take(500) above.
            post(reading.rows.size <= 500) { "the directory reading is bounded" }
            return reading
        }

        /**
         * Returns null for text Instant.parse rejects, so only that field is lost.
         */
        fun instant(raw: String): Instant? = try {
            Instant.parse(raw)
        } catch (e: DateTimeParseException) {
            null
        }
    }
}
