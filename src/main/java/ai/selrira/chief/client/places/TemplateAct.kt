/*
 * Models the replies a client sends to a template form and flattens each into name/value pairs
 * through fields(), whose first pair, "action", names the case. Null values stay in the list, so
 * unset answer parts still appear as keys.
 */
package ai.selrira.chief.client.places

// Acts sent in reply to a template form.
sealed class TemplateAct {
    /**
     * Only question is required; days is sent under the singular key "day".
     */
    data class Answer(
        val question: String,
        val tap: String? = null,
        val text: String? = null,
        val days: List<String>? = null,
        val from: String? = null,
        val to: String? = null,
        val zone: String? = null,
        val deviceZone: String? = null,
    ) : TemplateAct()

    /** The user edits the answer to one question of the form. */
    data class Edit(val question: String) : TemplateAct()

    data class Key(val need: String, val keyId: String) : TemplateAct()
    data class Rechoose(val need: String) : TemplateAct()
    data class KeyWords(val need: String, val text: String) : TemplateAct()
    data class Beyond(val text: String) : TemplateAct()
    object Back : TemplateAct()

    /**
     * The when covers every subclass of the sealed class, so a new case won't compile until it is
     * mapped here. Free text is cut with take: a 2500-character Beyond sends its first 2000.
     */
    fun fields(): List<Pair<String, Any?>> = when (this) {
        is Answer -> listOf(
            "action" to "answer", "question" to question, "tap" to tap,
            "text" to text?.take(500), "day" to days, "from" to from, "to" to to,
            "zone" to zone, "deviceZone" to deviceZone,
        )
        is Edit -> listOf("action" to "edit", "question" to question)
        is Key -> listOf("action" to "key", "need" to need, "keyId" to keyId)
        is Rechoose -> listOf("action" to "rechoose", "need" to need)
        is KeyWords -> listOf("action" to "keywords", "need" to need, "text" to text.take(500))
        is Beyond -> listOf("action" to "beyond", "text" to text.take(2000))
        is Back -> listOf("action" to "back")
    }
}
