package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/**
 * The first session's card: the conversation, the step it stands at, the reading, the connect, the questions, and the
 * onward. The reading, the connect and the onward are null when the server leaves them out or leaves a part of them out.
 */
data class FirstSessionCard(
    val conversationId: String,
    val title: String,
    val step: String,
    val other: String,
    val reading: Reading?,
    val connect: Connect?,
    val questions: List<FirstQuestion>,
    val next: Next?,
) {
    /** The question at this card's current step, when there is one open. */
    val question: FirstQuestion?
        get() = questions.firstOrNull { it.id == step }

    /** What the reading says so far; `counted` is true only when the server says so. */
    data class Reading(val line: String, val read: String?, val counted: Boolean)

    /** The line and the action that lead to the connect link. */
    data class Connect(val line: String, val action: String, val link: FirstSessionLink)

    /** The onward: its words and where they lead. */
    data class Next(val words: String, val link: FirstSessionLink)

    companion object {
        fun of(element: JsonElement?): FirstSessionCard? {
            val readingElement = element["reading"]
            val connectElement = element["connect"]
            val nextElement = element["next"]
            val nextLink = FirstSessionLink.of(nextElement["link"])
            val connectLink = FirstSessionLink.of(connectElement["link"])

            // An empty conversation id drops the whole card. Empty title, step and other strings
            // are kept.
            val conversationId = element["conversationId"].string?.takeIf { it.isNotEmpty() } ?: return null
            val title = element["title"].string ?: return null
            val step = element["step"].string ?: return null
            val other = element["other"].string ?: return null
            // A reading needs only its line. A missing `read` stays null, and `counted` is false
            // unless the value is true.
            val reading = readingElement["line"].string?.let { line ->
                Reading(
                    line = line,
                    read = readingElement["read"].string,
                    counted = readingElement["counted"].bool == true,
                )
            }
            // A connect or an onward missing any of its parts is left off the card, not the card itself.
            val connect = if (connectElement["line"].string != null &&
                connectElement["action"].string != null && connectLink != null
            ) {
                // The `!!` relies on the same keys having just been read as non-null in the
                // condition.
                Connect(connectElement["line"].string!!, connectElement["action"].string!!, connectLink)
            } else {
                null
            }
            // A missing questions array drops the card. Single questions that cannot be read are
            // only left out of the list.
            val questions = element["questions"].array?.mapNotNull { FirstQuestion.of(it) } ?: return null
            // Both the words and a readable link are needed. With either one missing, `next` is
            // null.
            val next = if (nextElement["words"].string != null && nextLink != null) {
                Next(nextElement["words"].string!!, nextLink)
            } else {
                null
            }
            return FirstSessionCard(conversationId, title, step, other, reading, connect, questions, next)
        }
    }
}
