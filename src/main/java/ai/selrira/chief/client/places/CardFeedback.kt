/*
 * Turns a feedback JSON object into one line of words through FeedbackWords, keeping an answer, a
 * reason and a time.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import java.time.Instant
import kotlinx.serialization.json.JsonElement

class CardFeedback private constructor(private val answer: String, private val reason: String?, private val at: Instant?) {
    val words: String get() = FeedbackWords.said(answer = FeedbackWords.answer(answer),
        note = reason?.let { FeedbackWords.reason(it) }, at = at)
    companion object {
        fun of(element: JsonElement?): CardFeedback? {
            if (element == null || element.obj == null) return null
            // An answer over 40 characters is dropped, not cut, unlike the reason.
            val answer = ChatJson.text(get(element, "answer"))?.takeIf { it.length <= 40 }
            val reason = ChatJson.text(get(element, "reason"))?.take(80)
            val at = ChatJson.date(get(element, "at"))
            return if (answer == null && reason == null && at == null)
                // A missing answer becomes not_useful when a reason or time survives, so a lone
                // reason still yields feedback.
                null else CardFeedback(answer ?: "not_useful", reason, at)
        }
    }
}
