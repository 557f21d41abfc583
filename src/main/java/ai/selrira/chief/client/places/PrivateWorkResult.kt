package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/** A run's result kept private to its owner: the [text], and who else it is shared with, in words. */
class PrivateWorkResult(val text: String, val sharing: String) {
    companion object {
        fun of(value: JsonElement?): PrivateWorkResult? {
            val text = ChatJson.text(value["text"]) ?: return null
            return PrivateWorkResult(text, ChatJson.text(value["sharing"]) ?: "Only you can see this result.")
        }
    }
}
