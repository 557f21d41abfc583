/*
 * Builds a checked question record from a JSON object whose keys may be spelled in camelCase or
 * snake_case. The factory `of` lowercases ids, trims text, applies length limits and fills in
 * default names. It returns null when a required id or the question text is missing or invalid.
 * Optional parts (discussion, asked-at and revision) become null instead. The init block applies
 * pre checks to every instance, including ones built without `of`.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import java.time.format.DateTimeParseException
import kotlinx.serialization.json.JsonElement

public data class WaitingQuestion(
    public val id: String,
    public val ownerId: String,
    public val messageId: String,
    public val discussionId: String?,
    public val question: String,
    public val askedAt: Instant?,
    public val askerName: String,
    public val agentName: String,
    public val yours: Boolean,
    public val messageRevision: Int?,
) {
    init {
        // Ids are checked here too, so a record built directly faces the same UUID rule that `of`
        // applies.
        pre(ChatApi.isUuid(id) && ChatApi.isUuid(ownerId) && ChatApi.isUuid(messageId)) { "a question by its asker, id and message" }
        pre(question.isNotBlank() && askerName.isNotBlank() && agentName.isNotBlank()) { "a question has words and who asked it" }
    }

    public companion object {
        public fun of(element: JsonElement): WaitingQuestion? {
            // Reads a key under its camelCase name, falling back to its snake_case name.
            fun field(camel: String, snake: String): JsonElement? = element[camel] ?: element[snake]

            // Lowercasing comes before the UUID check, so an upper-case id can still pass and is
            // stored in lower case.
            val id = field("id", "id").string?.lowercase()?.takeIf { ChatApi.isUuid(it) } ?: return null
            val asker = field("ownerId", "owner_id").string?.lowercase()?.takeIf { ChatApi.isUuid(it) } ?: return null
            val message = field("messageId", "message_id").string?.lowercase()?.takeIf { ChatApi.isUuid(it) } ?: return null
            // Trimming comes first, so a question of only whitespace becomes empty and fails the
            // 1..60_000 range, which drops the whole record.
            val text = field("question", "question").string?.trim()?.takeIf { it.length in 1..60_000 } ?: return null
            val discussion = field("discussionId", "discussion_id").string?.lowercase()?.takeIf { ChatApi.isUuid(it) }

            // The asked-at moment is informative, never load-bearing: an unparseable instant is
            // ignored rather than refusing an otherwise valid question.
            val askedAt = field("askedAt", "asked_at").string?.let { runCatchingInstant(it) }
            // The defaults of "Someone" and "Chief" keep the init block's non-blank name check
            // from failing when a name is absent or too long.
            val askerName = element["asker"]["name"].string?.trim()?.takeIf { it.length in 1..500 } ?: "Someone"
            val agentName = element["agent"]["name"].string?.trim()?.takeIf { it.length in 1..500 } ?: "Chief"
            val yours = element["yours"].bool == true
            // The element's JSON text is parsed, so a number 3 yields 3. A quoted "3" keeps its
            // quotes and yields null, as do 3.0, 0 and negatives.
            val revision = field("messageRevision", "message_revision")?.toString()?.toIntOrNull()?.takeIf { it > 0 }

            return WaitingQuestion(id, asker, message, discussion, text, askedAt, askerName, agentName, yours, revision)
        }

        public fun runCatchingInstant(s: String): Instant? =
            try {
                // Only DateTimeParseException is caught. The text must be an ISO-8601 instant with
                // a Z or an offset.
                Instant.parse(s)
            } catch (e: DateTimeParseException) {
                null
            }
    }
}
