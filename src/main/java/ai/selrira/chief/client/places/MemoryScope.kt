/*
 * Builds a scope of five origin lists from a JSON object and flattens them into labelled pairs for
 * the panel, in a fixed order: conversations, originals, sources, keys, views.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Everything Memory may distil or rebuild from: conversations and their originals, data
 * sources, connection kinds, and other memory views.
 */
data class MemoryScope(
    val conversations: List<String> = emptyList(),
    val originals: List<String> = emptyList(),
    val sources: List<String> = emptyList(),
    val keys: List<String> = emptyList(),
    val views: List<String> = emptyList(),
) {
    /** Labelled origins for the panel. */
    val items: List<Pair<String, String>>
        get() =
            conversations.map { "Conversations" to it } +
                    originals.map { "Originals" to it } +
                    sources.map { "Sources" to it } +
                    keys.map { "Connections" to it } +
                    views.map { "Memory views" to it }

    companion object {
        /**
         * Returns null when the element is absent or not a JSON object, so callers can tell "no
         * scope" from an empty one.
         */
        fun of(element: JsonElement?): MemoryScope? {
            val scope = element as? JsonObject ?: return null
            // Entries that ChatJson.text maps to null are dropped, and duplicates collapse to
            // their first occurrence.
            fun field(name: String): List<String> =
                scope[name].array.orEmpty().mapNotNull(ChatJson::text).distinct()

            // The arguments are positional, so their order must match the constructor's parameter
            // order.
            return MemoryScope(
                field("conversations"),
                field("originals"),
                field("sources"),
                field("keys"),
                field("views"),
            )
        }
    }
}
