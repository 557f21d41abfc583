package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * A check's answers as received: the capability asked, who asked, one answer per question, and
 * the check's receipt.
 *
 * Parsing is strict and nulls: an answer must have a capability and a check, and must answer every
 * question asked.
 */
public data class CheckAsked(
    val capId: String,
    val who: String?,
    val answers: List<Answer>,
    val check: CheckReceipt,
) {

    /**
     * One question's answer. A verdict with no [kind] reads as `failed`, with no [words] as
     * `Didn't work`. [text] is what was written, and may be empty.
     */
    public data class Answer(
        val question: String,
        val text: String,
        val kind: String,
        val words: String,
        val why: String,
    )

    init {
        /**
         * Answers pair with questions only by count; the question text is never matched.
         */
        pre(capId.isNotEmpty() && answers.size == check.asked) { "an answer for each question asked" }
    }

    public companion object {

        public fun of(answer: JsonElement): CheckAsked? {
            val capId = ChatJson.text(answer["capId"]) ?: return null
            val check = CheckReceipt.of(answer["check"]) ?: return null
            val raw = answer["answers"].array ?: return null
            // A missing field is defaulted, not rejected. Only the number of answers can make
            // parsing fail.
            val answers = raw.map {
                val verdict = it["verdict"]
                Answer(
                    question = ChatJson.text(it["question"]).orEmpty(),
                    text = ChatJson.text(it["text"]).orEmpty(),
                    kind = ChatJson.text(verdict["kind"]) ?: "failed",
                    words = ChatJson.text(verdict["words"]) ?: "Didn't work",
                    why = ChatJson.text(verdict["why"]).orEmpty(),
                )
            }
            // This is checked before constructing, so a mismatch gives null instead of failing the
            // precondition. For example, three questions asked with two answers gives null.
            if (answers.size != check.asked) return null
            return CheckAsked(capId = capId, who = ChatJson.text(answer["who"]), answers = answers, check = check)
        }
    }
}
