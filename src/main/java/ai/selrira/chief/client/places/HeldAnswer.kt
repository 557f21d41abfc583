package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** An answer held back from publication. */
data class HeldAnswer(
    val id: String,
    val text: String,
    /** The author's name, or "A guest" when the server gives none. */
    val guest: String,
    /** The question being answered. */
    val answering: String,
    /** Whether the server flagged this answer for publication review. */
    val publicationReview: Boolean,
) {
    init {
        pre(id.isNotEmpty()) { "an answer has an id" }
    }

    companion object {
        fun of(value: JsonElement): HeldAnswer? {
            // Without a text answerId there is no HeldAnswer at all.
            val id = ChatJson.text(value.get("answerId")) ?: return null
            // The author and the question are read from the nested "answers" object. text and
            // answering default to "". publicationReview is true only for a boolean true, so a
            // missing or non-boolean value counts as false.
            return HeldAnswer(
                id = id,
                text = value.get("text").string ?: "",
                guest = ChatJson.text(value.get("answers").get("author")) ?: "A guest",
                answering = value.get("answers").get("text").string ?: "",
                publicationReview = value.get("publicationReview").bool == true,
            )
        }
    }
}
