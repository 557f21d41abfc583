/*
 * Reads the server's answer to confirming an address into its words and a mails flag, giving null
 * when the answer carries no words.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/** What confirming the address handed back. */
data class SameDomainConfirm(val words: String, val mails: Boolean) {
    companion object {
        fun of(element: JsonElement?): SameDomainConfirm? {
            val words = ChatJson.text(element["words"]) ?: return null
            // Comparing with true turns a missing or unreadable mails value into false, so only an
            // explicit true sets it.
            return SameDomainConfirm(words, element["mails"].bool == true)
        }
    }
}
