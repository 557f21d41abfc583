package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.getArray
import ai.selrira.chief.client.getBool
import ai.selrira.chief.client.getString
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
            val nextLink = FirstSessionLink.of(nextElement)
            val connectLink = FirstSessionLink.of(connectElement["link"])

            // An empty conversation id drops the whole card. Empty title, step and other strings
            // are kept.
            val conversationId = element["conversationId"].getString()?.takeIf { it.isNotEmpty() } ?: return null
            val title = element["title"].getString() ?: return null
            val step = element["step"].getString() ?: return null
            val other = element["other"].getString() ?: return null
            // A reading needs only its line. A missing `read` stays null, and `counted` is false
            // unless the value is true.
            val reading = readingElement["line"].getString()?.let { line ->
                Reading(
                    line = line,
                    read = readingElement["read"].getString(),
                    counted = readingElement["counted"].getBool() == true,
                )
            }
            // A connect or an onward missing any of its parts is left off the card, not the card itself.
            val connect = if (connectElement["line"].getString() != null &&
                connectElement["action"].getString() != null && connectLink != null
            ) {
                // The `!!` relies on the same keys having just been read as non-null in the
                // condition.
                Connect(connectElement["line"].getString()!!, connectElement["action"].getString()!!, connectLink)
            } else {
                null
            }
            // A missing questions array drops the card. Single questions that cannot be read are
            // only left out of the list.
            val questions = element["questions"].getArray()?.mapNotNull { FirstQuestion.of(it) } ?: return null
            // Both the words and a readable link are needed. With either one missing, `next` is
            // null.
            val next = if (nextElement["words"].getString() != null && nextLink != null) {
                Next(nextElement["words"].getString()!!, nextLink)
            } else {
                null
            }
            return FirstSessionCard(conversationId, title, step, other, reading, connect, questions, next)
        }
    }
}
