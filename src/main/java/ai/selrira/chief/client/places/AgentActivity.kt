/*
 * Turns one JSON entry into an AgentActivity. An entry without a readable id is dropped, missing
 * text fields become empty strings, and each party comes from EventParty.of.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** One line of work an agent did. **/
class AgentActivity(
    val id: String,
    val at: String,
    val agent: EventParty?,
    val cap: EventParty?,
    val key: EventParty?,
    /** What happened, in plain words. **/
    val what: String,
    /** How it ended, as the workspace words it. **/
    val outcome: String,
) {
    /**
     * Parsed again on every read through AgentsPlaceApi.time, so it may be null even though at
     * keeps the raw text.
     */
    val date: Instant? get() = AgentsPlaceApi.time(at)

    companion object {
        fun of(value: JsonElement): AgentActivity? {
            // The id is the only required field; without it the whole entry gives null.
            val id = ChatJson.text(value["id"]) ?: return null
            return AgentActivity(
                id = id,
                at = value["at"].string ?: "",
                agent = EventParty.of(value["agent"]),
                cap = EventParty.of(value["cap"]),
                key = EventParty.of(value["key"]),
                what = value["what"].string ?: "",
                outcome = value["outcome"].string ?: "",
            )
        }
    }
}
