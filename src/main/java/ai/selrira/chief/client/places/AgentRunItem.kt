/*
 * Builds a run item from a JSON element, or null when the element lacks a usable id or title.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

class AgentRunItem(val id: String, val title: String, val kind: String?, val body: String?) {
    companion object {
        fun of(value: JsonElement): AgentRunItem? {
            // Prefers itemId over id; an empty string counts as missing.
            val id = (get(value, "itemId").string ?: get(value, "id").string)?.takeIf { it.isNotEmpty() } ?: return null
            // A null from words also drops the element.
            val title = AgentsPlaceApi.words(get(value, "title").string) ?: return null
            return AgentRunItem(
                id,
                title,
                get(value, "kind").string,
                AgentsPlaceApi.words(get(value, "body").string),
            )
        }
    }
}
