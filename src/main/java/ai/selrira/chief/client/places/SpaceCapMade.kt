package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/** What chief_make_cap came to: shared, proposed or refused, with the server's words. */
data class SpaceCapMade(val status: String, val message: String?, val capId: String? = null) {
    companion object {
        /** Null when the answer names no status. */
        fun of(answer: JsonElement?): SpaceCapMade? {
            val status = ChatJson.text(answer.get("status")) ?: return null
            return SpaceCapMade(status, ChatJson.text(answer.get("message")), ChatJson.text(answer["cap"]["capId"]))
        }
    }
}
