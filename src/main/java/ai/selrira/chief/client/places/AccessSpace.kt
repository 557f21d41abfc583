/*
 * Reads a space from JSON, requiring a non-blank id of at most 200 characters and a non-empty
 * name, which the constructor also checks through pre.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

data class AccessSpace(
    val id: String,
    val name: String,
    val canAsk: Boolean,
    val switchable: Boolean,
) {
    init {
        pre(id.isNotBlank() && id.length <= 200 && name.isNotEmpty()) { "a space is named" }
    }

    companion object {
        fun of(value: JsonElement): AccessSpace? {
            val id = ChatJson.text(value["id"])
                ?.takeIf { it.isNotBlank() && it.length <= 200 }
                ?: return null
            val name = ChatJson.text(value["name"])?.takeIf { it.isNotEmpty() } ?: return null
            return AccessSpace(
                id = id,
                name = name,
                canAsk = value["canAsk"].bool == true,
                switchable = value["switchable"].bool == true,
            )
        }
    }
}
