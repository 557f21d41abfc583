package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** The receipt a sent message leaves: its key, the turn it started and that
 *  turn's state, as the server gave them. */
class SendReceipt(val key: String, val turnId: String?, val state: String?, val duplicate: Boolean) {
  companion object {
    fun of(answer: JsonElement, key: String): SendReceipt {
      // An empty key fails before anything in the answer is read.
      pre(key.isNotEmpty()) { "a send has a key" }
      // Flat turnId and state win over the nested turn; each falls back on its own, so they can
      // come from different places.
      return SendReceipt(
        key,
        ChatJson.text(answer["turnId"]) ?: ChatJson.text(answer["turn"]?.get("id")),
        ChatJson.text(answer["state"]) ?: ChatJson.text(answer["turn"]?.get("state")),
        answer["duplicate"].bool == true,
      )
    }
  }
}
