package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** What Chief said when it cleared an item — a card or a question — in one line of words. */
data class CardCleared(val item: String, val words: String) {
    companion object {
        private val ITEM = Regex("^(card|question):\\S{1,300}$")
        /**
         * Null when the item is not "card:" or "question:" followed by 1 to 300 non-space
         * characters, or when the trimmed words are empty, over 400 characters or span lines.
         */
        fun of(element: JsonElement?): CardCleared? {
            val item = get(element, "item").string?.takeIf {
                ITEM.matches(it)
            } ?: return null
            val words =
                get(element, "words").string?.trim()?.takeIf {
                    it.isNotEmpty() && it.length <= 400 && !it.contains('\n')
                } ?: return null
            return CardCleared(item, words)
        }
    }
}
