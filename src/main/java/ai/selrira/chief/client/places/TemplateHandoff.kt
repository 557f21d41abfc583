/*
 * Carries a handoff into the conversation as six plain values: two required strings and four
 * nullable ones. equals, hashCode and toString are written by hand over all six in declaration
 * order.
 */
package ai.selrira.chief.client.places

/**
 * Handoff into the conversation with the draft's words. A null
 * `question` means no question is attached; `keyService`/`keyId`
 * go with an optional `need`.
 */
class TemplateHandoff(
    val words: String,
    val said: String,
    val question: String?,
    val need: String?,
    val keyService: String?,
    val keyId: String?,
) {
    /**
     * Two handoffs are equal only when all six fields match, including the nullable key fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TemplateHandoff) return false
        return words == other.words &&
            said == other.said &&
            question == other.question &&
            need == other.need &&
            keyService == other.keyService &&
            keyId == other.keyId
    }

    /**
     * Null optional fields add 0 before the next multiply by 31, which keeps the hash consistent
     * with equals.
     */
    override fun hashCode(): Int {
        var result = words.hashCode()
        result = 31 * result + said.hashCode()
        result = 31 * result + (question?.hashCode() ?: 0)
        result = 31 * result + (need?.hashCode() ?: 0)
        result = 31 * result + (keyService?.hashCode() ?: 0)
        result = 31 * result + (keyId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "TemplateHandoff(words=$words, said=$said, question=$question, " +
            "need=$need, keyService=$keyService, keyId=$keyId)"
}
