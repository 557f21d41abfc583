/*
 * Holds one answered line read from JSON as a question, an ask and the words. of returns null as
 * soon as any of the three is missing. question and ask are read through ChatJson.text, while
 * words is taken as the plain string. Equality and hashing compare all three fields by value.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

class AnsweredLine(
    val question: String,

    val ask: String,

    val words: String
) {
    companion object {
        fun of(value: JsonElement): AnsweredLine? {
            val question = ChatJson.text(value["question"]) ?: return null
            val ask = ChatJson.text(value["ask"]) ?: return null
            // The words are taken as the raw string, not through ChatJson.text.
            val words = value["words"].string ?: return null
            return AnsweredLine(question, ask, words)
        }
    }

    override fun equals(other: Any?): Boolean = this === other || (other is AnsweredLine && question == other.question && ask == other.ask && words == other.words)

    override fun hashCode(): Int {
        var result = question.hashCode()
        result = 31 * result + ask.hashCode()
        result = 31 * result + words.hashCode()
        return result
    }

    override fun toString(): String = "AnsweredLine(question=$question, ask=$ask, words=$words)"
}
