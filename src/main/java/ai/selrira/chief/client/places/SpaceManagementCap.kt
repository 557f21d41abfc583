package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * A cap as the management caps menu knows it: its id and title.
 */
data class SpaceManagementCap(
    val id: String,
    val title: String,
) {
    companion object {
        /**
         * An entry lacking an id or a title yields null, and the page's mapNotNull drops it.
         */
        internal fun of(element: JsonElement?): SpaceManagementCap? {
            val id = ChatJson.text(element["id"]) ?: return null
            val title = ChatJson.text(element["title"]) ?: return null
            return SpaceManagementCap(id, title)
        }
    }
}
