/*
 * Reads one said entry of a draft from JSON, skipping entries without words and counting it as the
 * agent's only when by is exactly "agent".
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/** Something said in a draft, and whether an agent said it. */
data class DraftSaid(val words: String, val byAgent: Boolean = false, val agent: String? = null) {
    init {
        // Building one directly with empty words breaks this precondition, so callers must pass
        // non-empty text.
        pre(words.isNotEmpty()) { "something was said" }
    }

    companion object {
        fun of(value: JsonElement): DraftSaid? {
            val words = ChatJson.text(value["words"]) ?: return null
            return DraftSaid(
                words = words,
                byAgent = value["by"].string == "agent",
                agent = ChatJson.text(value["agent"]),
            )
        }
    }
}
