package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * One cross-conversation search hit: where the matching message lives, who wrote it,
 * and a plaintext snippet with the highlighted match ranges.
 */
public data class ChatSearchHit(
    val conversationId: String,
    val sharedId: String?,
    val spaceId: String?,
    /** A Discussion id, else null. */
    val discussionId: String?,
    val threadRootId: String?,
    val messageId: String,
    val at: Instant?,
    val who: String,
    /** Plaintext around the match. */
    val snippet: String,
    /** Code-point index ranges of the match in `snippet`. */
    val highlights: List<IntRange>,
) {
    public companion object {

        /** Null when `conversationId`, `messageId` or a non-empty snippet text is missing. */
        public fun of(row: JsonElement): ChatSearchHit? {
            val conversationId = ChatJson.text(row.get("conversationId")) ?: return null
            val messageId = ChatJson.text(row.get("messageId")) ?: return null
            // An empty snippet text rejects the whole hit, not just its highlights.
            val text = row.get("snippet").get("text").string?.takeIf { it.isNotEmpty() } ?: return null
            // Highlight offsets count code points, so a character outside the BMP counts once here
            // though String.length counts it twice.
            val length = text.codePointCount(0, text.length)  // counted in code points
            // Keep valid, non-empty ranges inside the snippet; skip the rest.
            val highlights = (row.get("snippet").get("highlights").array ?: emptyList()).mapNotNull { h ->
                val start = ChatJson.int(h.get("start")) ?: return@mapNotNull null
                val end = ChatJson.int(h.get("end")) ?: return@mapNotNull null
                // End is exclusive: start 2, end 5 on a 5-code-point snippet keeps 2..4, while end
                // 6, a negative start or start == end drops the range.
                if (start < 0 || start > end || end > length || start == end) null else start until end
            }
            // An agent's name wins over the author's; with neither, the hit shows "Someone".
            return ChatSearchHit(
                conversationId = conversationId,
                sharedId = ChatJson.text(row.get("sharedId")),
                spaceId = ChatJson.text(row.get("spaceId")),
                discussionId = ChatJson.text(row.get("discussionId")),
                threadRootId = ChatJson.text(row.get("threadRootId")),
                messageId = messageId,
                at = ChatJson.date(row.get("at")),
                who = ChatJson.text(row.get("agent").get("name"))
                    ?: ChatJson.text(row.get("author").get("name"))
                    ?: "Someone",
                snippet = text,
                highlights = highlights,
            )
        }
    }
}
