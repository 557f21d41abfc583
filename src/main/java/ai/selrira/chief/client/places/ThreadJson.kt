/*
 * Each helper tries the given keys in order and returns the first result that survives its own
 * check.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.isNull

import kotlinx.serialization.json.JsonElement

/** Reads the first usable value among alternative key spellings. */
object ThreadJson {
    /**
     * An explicit JSON null counts as absent, so the next spelling is tried.
     */
    fun field(element: JsonElement?, vararg keys: String): JsonElement? =
        keys.firstNotNullOfOrNull { key -> element[key]?.takeUnless { it.isNull } }

    fun text(element: JsonElement?, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { ChatJson.text(element[it]) }

    fun int(element: JsonElement?, vararg keys: String): Int? =
        keys.firstNotNullOfOrNull { ChatJson.int(element[it])?.toInt() }

    /**
     * A key holding a non-UUID string is skipped rather than ending the search, and the winning
     * value is lowercased.
     */
    fun uuid(element: JsonElement?, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key ->
            ChatJson.text(element[key])?.takeIf(ChatApi::isUuid)?.lowercase()
        }
}
