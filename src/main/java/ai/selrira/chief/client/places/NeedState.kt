/*
 * Turns one JSON need into a NeedState, reading each text field through ChatJson.text, the choices
 * through ChatJson.count, and the options and connect arrays item by item. A missing array counts
 * as empty, and items that fail to decode are left out rather than failing the whole need.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import kotlinx.serialization.json.JsonElement

/** One need, its state and the key and choices that go with it. */
data class NeedState(
    val need: String,
    val label: String,
    val state: String,
    val keyWords: String?,
    private val keyId: String?,
    val choices: Int,
    val ask: String?,
    val hint: String?,
    val options: List<Option>,
    val connect: List<ConnectWay>,
) {
    data class Option(val keyId: String, val words: String, val service: String?)

    companion object {
        /** Null when `need` or `state` is missing; options without an id or words are skipped. */
        fun of(value: JsonElement): NeedState? {
            // Without `need` or `state` the whole need is dropped; a missing label falls back to
            // the need.
            val need = ChatJson.text(value["need"]) ?: return null
            val state = ChatJson.text(value["state"]) ?: return null
            // The key's `withService` text wins over its `words` when both are present.
            val key = value["key"]
            return NeedState(
                need = need,
                label = ChatJson.text(value["label"]) ?: need,
                state = state,
                keyWords = ChatJson.text(key["withService"]) ?: ChatJson.text(key["words"]),
                keyId = ChatJson.text(key["id"]),
                choices = ChatJson.count(value["choices"]),
                ask = ChatJson.text(value["ask"]),
                hint = ChatJson.text(value["hint"]),
                options = (value["options"].array ?: emptyList()).mapNotNull { item ->
                    val id = ChatJson.text(item["id"]) ?: return@mapNotNull null
                    // The labelled return only skips this item: options [{id:a},{id:b,words:x}]
                    // yield a single Option b.
                    val words = ChatJson.text(item["words"]) ?: return@mapNotNull null
                    Option(id, words, ChatJson.text(item["service"]))
                },
                connect = (value["connect"].array ?: emptyList()).mapNotNull(ConnectWay.Companion::of),
            )
        }
    }
}
