package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.getString
import kotlinx.serialization.json.JsonElement

class AgentRunItem(val id: String, val title: String, val kind: String?, val body: String?) {
    companion object {
        fun of(value: JsonElement): AgentRunItem? {
            // itemId wins over id, and an empty id counts as missing. Without an id, or without a
            // title that words() keeps, the item is skipped.
            val id = (getString(get(value, "itemId")) ?: getString(get(value, "id")))?.takeIf { it.isNotEmpty() } ?: return null
            val title = AgentsPlaceApi.words(getString(get(value, "title"))) ?: return null
            return AgentRunItem(
                id,
                title,
                getString(get(value, "kind")),
                AgentsPlaceApi.words(getString(get(value, "body"))),
            )
        }
    }
}
