package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.array
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import java.time.Instant

import kotlinx.serialization.json.JsonElement

/**
 * One consented operation as a row of the caller's record.
 *
 * Construction checks that the event has a non-empty id.
 */
class StreamEvent(
    val id: String,
    /** The happened-at timestamp. Use [date] for a comparable Instant. */
    val at: String,
    val source: String?,
    /** The person party to it. */
    val person: StreamParty?,
    val agent: StreamParty?,
    /** The consent it ran under. */
    val cap: StreamParty?,
    /** The key it flowed through. */
    val key: StreamParty?,
    val space: StreamParty?,
    /** What happened. */
    val what: String,
    /** The outcome, such as "waiting". Use [isWaiting], not a literal comparison. */
    val outcome: String,
    /** The handles it carried. Null when there were none. */
    val handles: List<String>?,
    val turnsLeft: Int?,
    val forPerson: StreamParty?,
    val org: RowOrg?,
) {
    init {
        // StreamPage dedupes on this id, so an empty one is refused at construction.
        pre(id.isNotEmpty()) { "an event has an id" }
    }

    /** True when the outcome is "waiting". */
    val isWaiting: Boolean get() = outcome == "waiting"

    /** The happened-at as an Instant, comparable and orderable. */
    val date: Instant? get() = ChiefTime.date(at)

    companion object {
        /** Parses one event, or null without an id. */
        fun of(value: JsonElement): StreamEvent? {
            // A missing id drops the whole event; StreamPage's mapNotNull then skips the null.
            val id = ChatJson.text(value["id"]) ?: return null
            // Missing at, what and outcome default to "", so the event is kept and isWaiting is
            // false. Parties without an id come back null, and non-string handles are dropped.
            return StreamEvent(
                id = id,
                at = value["at"].string ?: "",
                source = value["source"].string,
                person = StreamParty.of(value["person"]),
                agent = StreamParty.of(value["agent"]),
                cap = StreamParty.of(value["cap"]),
                key = StreamParty.of(value["key"]),
                space = StreamParty.of(value["space"]),
                what = value["what"].string ?: "",
                outcome = value["outcome"].string ?: "",
                handles = value["handles"].array?.mapNotNull { it.string },
                turnsLeft = value["turnsLeft"].int,
                forPerson = StreamParty.of(value["forPerson"]),
                org = RowOrg.of(value["org"]),
            )
        }
    }
}
