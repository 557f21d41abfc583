package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The host-board link a card carries: which board shows this idea. [link] is
 * `chief://board?space=…&item=…`, a deep link the app opens in place. Any door
 * badly shaped is absent.
 */
data class CardBoard(val spaceId: String, val itemId: String) {
    /**
     * Building directly with malformed ids throws, whereas of() answers null for them.
     */
    init { pre(SPACE.matches(spaceId) && ChatApi.isUuid(itemId)) { "a space and an item, by their ids" } }

    val link: String get() = "chief://board?space=$spaceId&item=$itemId"

    companion object {
        /**
         * Uppercase Crockford base32, without I, L, O or U, so a lowercase space id is rejected.
         */
        private val SPACE = Regex("^[0-9A-HJKMNP-TV-Z]{26}$") // a ULID

        fun of(value: JsonElement?): CardBoard? {
            if (value !is JsonObject) return null
            // The camelCase key wins over the snake_case one whenever it is present.
            val space = (ChatJson.text(value["spaceId"]) ?: ChatJson.text(value["space_id"]))
                ?.takeIf(SPACE::matches)
            val item = (ChatJson.text(value["itemId"]) ?: ChatJson.text(value["item_id"]))
                ?.takeIf { ChatApi.isUuid(it) }?.lowercase()
            return if (space == null || item == null) null else CardBoard(space, item)
        }
    }
}
