package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * An answer somebody offered on an open card. [gives] and [refuses] tell an approving answer from a
 * denying one.
 */
data class CardOption(
    val id: String,
    val label: String,
    /** The answer lets somebody have something; an approve button. */
    val gives: Boolean = false,
    /** The answer does not; a deny button. */
    val refuses: Boolean = false,
    /** The answer is marked as asking for more. */
    val more: Boolean = false,
    /** Whether the answer needs an unlock; absent when the api does not say. */
    val requiresUnlock: Boolean? = null,
) {
    init {
        pre(id.isNotEmpty() && label.isNotEmpty()) { "an option has an id and words" }
    }

    companion object {

        /**
         * From either form an api may send: a bare label, or an object. An object without an id or
         * value gives no option.
         */
        fun of(value: JsonElement): CardOption? {
            value.string?.trim()?.takeIf { it.isNotEmpty() }?.let {
                // A bare label is its own id, cut to 40 characters. The label keeps the whole
                // text.
                return CardOption(it.take(40), it)
            }
            // "value" stands in only when "id" gives no text.
            val id = ChatJson.text(value["id"]) ?: ChatJson.text(value["value"]) ?: return null
            val label = ChatJson.text(value["label"]) ?: ChatJson.text(value["text"]) ?: id
            // Recognised by their id too, for a caller that never marks them.
            val ask = value["requiresUnlock"].bool == true || (id in setOf("allow", "approve"))
            val deny = value["destructive"].bool == true || (id in setOf("deny", "decline"))
            // requiresUnlock is passed through raw so absence stays null, while gives reads
            // absence as false.
            return CardOption(id, label, ask, deny, value["more"].bool == true, value["requiresUnlock"].bool)
        }
    }
}
