package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * A setting that stayed put after the approval.
 * `ask` is the question to send about it.
 */
data class SecurityUnapplied(
    val name: String,
    val ask: SecurityAsk,
    val items: List<String>,
) {
    companion object {
        /**
         * Returns null without a name or without either ask form; a missing items array gives an
         * empty list.
         */
        fun of(element: JsonElement?): SecurityUnapplied? {
            val name = ChatJson.text(element["name"]) ?: return null
            val entry = ChatJson.text(element["ask"]["entry"])
            val draft = ChatJson.text(element["ask"]["draftId"])
            // Prefer the draft form over the literal entry.
            val ask = when {
                draft != null -> SecurityAsk.Draft(draft)
                entry != null -> SecurityAsk.Entry(entry)
                else -> return null // neither form present
            }
            val items = element["items"].array?.map {
                // Each item reads "label. message"; label "Limit" and message "Held" give "Limit.
                // Held". An item with neither gets the stock sentence.
                listOfNotNull(
                    ChatJson.text(it["label"])?.let { l -> "$l." },
                    ChatJson.text(it["message"]),
                ).joinToString(" ").ifEmpty { "It wasn't applied." }
            } ?: emptyList()
            return SecurityUnapplied(name, ask, items)
        }
    }
}
