package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import kotlinx.serialization.json.JsonElement

/**
 * The provenance on a card: the subject the asking line traces to, and the
 * Gmail link when there is one. The answer is an array; the first object in it
 * is read, and one that carries neither a subject nor a Gmail link gives no
 * provenance at all.
 */
class CardAbout private constructor(val words: String?, val gmailUrl: String?) {
    companion object {
        fun of(value: JsonElement?, sender: CardSender?): CardAbout? {
            // A non-array answer gives null, and entries that are not objects are skipped when
            // looking for the first one.
            val first = value.array?.firstOrNull { it.obj != null } ?: return null
            // The sender as the message names it, else as the card knows them.
            val from = FeedbackWords.clip(first["from"]) ?: sender?.name ?: sender?.address
            val subject = FeedbackWords.clip(first["subject"])
            // From "ops" and subject "Invoice" read "From ops · Invoice"; without a sender the
            // subject stands alone.
            val words = if (from != null) "From $from${subject?.let { " · $it" } ?: ""}" else subject
            // The camelCase thread key is preferred over the snake_case one.
            val gmailUrl = GmailLink.of(ChatJson.text(first["gmail"]), ChatJson.text(first["threadId"] ?: first["thread_id"]))
            return if (words == null && gmailUrl == null) null else CardAbout(words, gmailUrl)
        }
    }
}
