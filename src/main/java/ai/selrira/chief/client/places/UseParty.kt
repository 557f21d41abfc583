/*
 * Reads one party from a possibly null JSON element and returns null when it has no id text; name,
 * label and picture are each optional.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.Picture
import ai.selrira.chief.contract.pre

/** One named party on a use — a person, agent, cap, key or space. */
data class UseParty(val id: String, val name: String?, val label: String?, val picture: Picture?) {
    init { pre(id.isNotEmpty()) { "a party has an id" } }
    /**
     * Falls back from name to label to id, so a party always has a title, at worst its id.
     */
    val title: String get() = name ?: label ?: id

    companion object {
        fun of(value: kotlinx.serialization.json.JsonElement?): UseParty? {
            val id = ChatJson.text(value["id"]) ?: return null
            return UseParty(id, ChatJson.text(value["name"]), ChatJson.text(value["label"]),
                Picture.of(value["picture"]))
        }
    }
}
