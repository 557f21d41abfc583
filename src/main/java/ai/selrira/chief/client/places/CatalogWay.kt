package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/**
 * One way the provider catalog offers a `kind`; a kind may be offered more than one
 * way. [recommended] marks the suggested one.
 */
data class CatalogWay(
    val id: String,
    val kind: String,
    val title: String,
    val signIn: WaySignIn?,
    val recommended: Boolean,
) {
    companion object {
        /**
         * Returns null only when id is missing. A missing kind becomes empty, a missing title
         * falls back to the id, and recommended is false unless it is literally true.
         */
        fun of(value: JsonElement): CatalogWay? {
            val id = ChatJson.text(value["id"]) ?: return null
            return CatalogWay(
                id = id,
                kind = value["kind"].string ?: "",
                title = value["title"].string ?: id,
                signIn = WaySignIn.of(value["signIn"].string),
                recommended = value["recommended"].bool == true,
            )
        }
    }
}
