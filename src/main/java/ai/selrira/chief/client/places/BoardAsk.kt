package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * The card a piece of work is waiting on: a question and the answers it offers.
 */
data class BoardAsk(val id: String, val title: String, val options: List<Pair<String, String>>) {
    init {
        pre(ChatApi.isUuid(id) && title.isNotBlank() && options.isNotEmpty()) { "a card with its answers" }
    }

    companion object {
        /** An option id: 1 to 40 lowercase letters or underscores. */
        @JvmField
        val OPTION = Regex("^[a-z_]{1,40}$")

        /** Reads a card, keeping at most four options; null when there is no usable card. */
        fun of(value: JsonElement?): BoardAsk? {
            // An id that fails ChatApi.isUuid makes the whole card null rather than one with a bad
            // id.
            val id = value["id"].string?.takeIf { ChatApi.isUuid(it) }?.lowercase() ?: return null
            val title = value["title"].string?.trim()?.ifEmpty { null }?.take(200) ?: return null
            // Only the first four raw options are read; one that fails below is dropped, not
            // replaced by a fifth.
            val options = value["options"].array.orEmpty().take(4).mapNotNull {
                val optionId = it["id"].string?.takeIf(OPTION::matches) ?: return@mapNotNull null
                val label = it["label"].string?.trim()?.ifEmpty { null }?.take(80) ?: return@mapNotNull null
                optionId to label
            }
            // Returning null here keeps the constructor's non-empty rule from throwing on a card
            // with no usable answers.
            if (options.isEmpty()) return null
            return BoardAsk(id, title, options)
        }
    }
}
