package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** One MCP server in the directory. */
data class FoundServer(
    val title: String?,
    val url: String,
    val description: String?,
    val registryName: String?,
    /** The sign-in the server asks for, shown as given. */
    val signIn: String?,
    val note: String?,
) {
    companion object {
        /** A server without a url is dropped. */
        fun of(value: JsonElement): FoundServer? {
            // The url is read through `ChatJson.text`, unlike the other fields. When that gives
            // null the whole entry is dropped, so `FoundServers.all` can key on url.
            val url = ChatJson.text(value["url"]) ?: return null
            // Every field but url may be null.
            return FoundServer(
                value["title"].string,
                url,
                value["description"].string,
                value["registryName"].string,
                value["signIn"].string,
                value["note"].string,
            )
        }
    }
}
