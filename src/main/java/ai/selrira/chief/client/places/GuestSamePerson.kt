package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.post
import kotlinx.serialization.json.JsonElement

/**
 * The guest-add same-person question, as the server words it: the question id, its state,
 * the server's wording and the answers it offered.
 */
data class GuestSamePerson(
    /** A 26-character id, a dot and a lowercase suffix. */
    val id: String,
    /** asking | linked | joined. */
    val state: String,
    val personName: String,
    /** The plain reason, as the server worded it. */
    val headline: String,
    /** The words woven into the question, server-built. */
    val facts: List<String>,
    /** The choices offered for this state. */
    val answers: List<Answer>,
) {
    data class Answer(
        /** same | apart | undo | me | not_me. */
        val id: String,
        /** The words on the button. */
        val label: String,
    )

    companion object {
        /** The only answers this client renders for; anything else is dropped, not invented. */
        val KNOWN: Set<String> = setOf("same", "apart", "undo", "me", "not_me")
        private val QUESTION = Regex("^[0-9A-HJKMNP-TV-Z]{26}\\.[a-z]+$")

        /** Lenient reading; null when the id, state or headline is missing or invalid. */
        fun of(element: JsonElement?): GuestSamePerson? {
            if (element == null) return null
            // The length cap is checked first, and the regex needs exactly 26 characters, a dot
            // and lowercase letters, so ids like "x.y" are rejected.
            val id = ChatJson.text(element.get("id"))?.takeIf { it.length <= 40 && QUESTION.matches(it) } ?: return null
            val state = ChatJson.text(element.get("state"))?.takeIf { it in setOf("asking", "linked", "joined") } ?: return null
            // An over-long headline rejects the whole question, while an over-long fact is only
            // dropped.
            val headline = ChatJson.text(element.get("headline"))?.takeIf { it.length <= 1000 } ?: return null
            // Each answer id is kept only the first time it appears.
            val seen = LinkedHashSet<String>()
            // Missing or non-array answers give an empty list, and the question is still returned.
            val answers = (element.get("answers").array ?: emptyList()).mapNotNull { answer ->
                val answerId = ChatJson.text(answer.get("id"))?.takeIf { it in KNOWN } ?: return@mapNotNull null
                val label = ChatJson.text(answer.get("label"))?.takeIf { it.length <= 80 && seen.add(answerId) } ?: return@mapNotNull null
                Answer(answerId, label)
            }
            // Every kept answer must be one of KNOWN.
            post(answers.all { it.id in KNOWN }) { "only answers the server may take" }
            // A missing person name becomes an empty string. Facts that are not text or run past
            // 1000 characters are skipped.
            return GuestSamePerson(
                id = id, state = state,
                personName = ChatJson.text(element.get("person").get("name")).orEmpty(),
                headline = headline,
                facts = (element.get("facts").array ?: emptyList()).mapNotNull { ChatJson.text(it)?.takeIf { fact -> fact.length <= 1000 } },
                answers = answers,
            )
        }
    }
}
