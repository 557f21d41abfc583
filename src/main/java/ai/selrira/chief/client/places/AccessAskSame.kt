/*
 * Reads whether an access request was sent and the text to show, returning null when there is no
 * text.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

// Whether the request was sent, and the text to show for it.
data class AccessAskSame(
    val sent: Boolean,
    val said: String,
) {
    init {
        pre(said.isNotEmpty()) { "what to show is said" }
    }
    companion object {
        fun of(value: JsonElement): AccessAskSame? {
            val said = ChatJson.text(value["said"])?.take(500) ?: return null
            // sent is true only when the field is literally true; if it is missing or has any
            // other value, it is false.
            return AccessAskSame(value["sent"].bool == true, said)
        }
    }
}
