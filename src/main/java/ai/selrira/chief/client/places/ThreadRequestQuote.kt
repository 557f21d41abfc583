/*
 * Builds a quote of a message from a JSON object. It returns null when the element is not an
 * object, the text is missing or blank, or no author name is read. Text is clipped at 400 code
 * points, and truncated is set when either the server's flag or this clip applies. Names are cut
 * to 200 chars.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string

import java.time.Instant

import kotlinx.serialization.json.JsonElement

// The message the moved request answers.
data class ThreadRequestQuote(
    val text: String,
    val truncated: Boolean,
    val authorName: String,
    val agentName: String?,
    val sentAt: Instant?,
) {
    companion object {
        fun of(element: JsonElement?): ThreadRequestQuote? {
            if (element == null || element.obj == null) return null
            val raw = element["text"].string?.takeIf { it.isNotBlank() } ?: return null
            // The server's own truncation flag holds whatever the client clips at.
            val serverTruncated = element["truncated"].bool == true
            // A 401-code-point text is clipped, ending at offsetByCodePoints(0, 400) and keeping
            // the first 400 code points.
            val byteClipped = raw.codePointCount(0, raw.length) > 400
            // Clipped by code points, so a surrogate pair is never split.
            val text = if (byteClipped) {
                raw.substring(0, raw.offsetByCodePoints(0, 400))
            } else raw
            val truncated = serverTruncated || byteClipped
            // A missing author name returns null for the whole quote, through the elvis inside the
            // argument list.
            return ThreadRequestQuote(
                text = text,
                truncated = truncated,
                authorName = ThreadJson.text(element, "authorName", "author_name")?.take(200)
                    ?: return null,
                agentName = ThreadJson.text(element, "agentName", "agent_name")?.take(200),
                sentAt = ChatJson.date(ThreadJson.field(element, "sentAt", "sent_at")),
            )
        }
    }
}
