package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * The Stream: a person's events, read a page at a time or followed from a cursor, one event
 * whole, a cap's limits, and who the viewer is.
 */
class StreamApi(
    private val tools: ToolClient,
) {
    /**
     * The viewer's Stream, one page, optionally narrowed to a [filter] and taken from before a
     * cursor an earlier page gave.
     */
    suspend fun page(
        filter: StreamFilter = StreamFilter(),
        before: String? = null,
        limit: Int? = null,
    ): StreamPage {
        pre(limit == null || limit in 1..200) { "a page of 1 to 200" }
        pre(before == null || before.isNotEmpty() && before.length <= 1000) { "a cursor an earlier page gave" }
        val result =
            tools.call(
                "chief_stream_list",
                filter.input("before" to before, "limit" to limit),
            )
        return StreamPage.of(result).also { page ->
            post(page.events.all { it.id.isNotEmpty() }) { "every event has an id" }
        }
    }

    /**
     * The events after a cursor, long-polling up to [waitMs].
     */
    suspend fun follow(
        after: String,
        filter: StreamFilter = StreamFilter(),
        waitMs: Int = 15000,
        limit: Int? = null,
    ): StreamPage {
        pre(after.isNotEmpty() && after.length <= 1000) { "a cursor to follow from" }
        // The wait is in milliseconds, so 15000 is 15 seconds. A wait of 0 is allowed.
        pre(waitMs in 0..15000) { "a wait of at most 15 seconds" }
        pre(limit == null || limit in 1..200) { "a page of 1 to 200" }
        val result =
            tools.call(
                "chief_stream_list",
                filter.input("after" to after, "waitMs" to waitMs, "limit" to limit),
            )
        return StreamPage.of(result)
    }

    /** One event whole, with the cap, agent, conversation and run the answer names for it. */
    suspend fun event(eventId: String): StreamDetail {
        pre(eventId.isNotEmpty() && eventId.length <= 210) { "an event is named by its id" }
        val result = tools.call("chief_stream_show", ChiefJson.objectOf("eventId" to eventId))
        // A missing event in the answer is treated as unreadable rather than returned empty.
        val event = result["event"]?.let { StreamEvent.of(it) } ?: throw ChiefError.unreadable("chief_stream_show")
        // The call asks for this exact event: an answer about another one is unreadable.
        if (event.id != eventId) throw ChiefError.unreadable("chief_stream_show")
        // Related parts sent as JSON null become null, the same as parts that are left out.
        return StreamDetail(
            event = event,
            cap = result["cap"].present(),
            agent = result["agent"].present(),
            conversation = result["conversation"].present(),
            run = result["run"].present(),
        ).also { post(it.event.id == eventId) { "the event asked for" } }
    }

    /**
     * A cap's limits, or null when no row names [capId]. Among the rows that name it, one without
     * a space is taken before the first of the rest.
     */
    suspend fun limits(capId: String): StreamCapLimits? {
        pre(capId.isNotEmpty() && capId.length <= 40) { "a cap is named by its id" }
        val result = tools.call("chief_caps")
        // A missing caps array is an error, while no matching row only gives null.
        val rows = result["caps"].array ?: throw ChiefError.unreadable("chief_caps")
        val named = rows.filter { it["capId"].string == capId }
        // A missing space key and a JSON null space both count as having no space. For example,
        // given rows A (space "x") and B (no space) for the same capId, B is chosen even though A
        // comes first.
        val notSeat = named.firstOrNull { it["space"] == null || it["space"].isNull }
        val chosen = notSeat ?: named.firstOrNull()
        val limits = chosen?.let { StreamCapLimits.of(it) }
        return limits.also { cap -> post(cap == null || cap.capId == capId) { "the cap asked for" } }
    }

    /** Revoke a cap. */
    suspend fun revoke(capId: String): JsonElement {
        pre(capId.isNotEmpty() && capId.length <= 40) { "a cap is named by its id" }
        return tools.call("chief_revoke", ChiefJson.objectOf("capId" to capId))
    }

    /**
     * Who the viewer is: their core id, or their `id` when the core id is missing, and what they
     * are called, by name, else by e-mail, else "You".
     */
    suspend fun viewer(): Pair<String, String> {
        // Without a person object, every lookup below is null and the call ends as unreadable.
        val person = tools.call("chief_status")["person"]
        // An empty coreId falls through to id. Only an empty string is skipped here, while the
        // name lookup below also skips blank strings.
        val id =
            person["coreId"].string?.takeIf { it.isNotEmpty() }
                ?: person["id"].string?.takeIf { it.isNotEmpty() }
                ?: throw ChiefError.unreadable("chief_status")
        // A name of only spaces falls through to the e-mail, and a blank e-mail falls through to
        // "You".
        val named =
            person["name"].string?.takeIf { it.isNotBlank() }
                ?: person["email"].string?.takeIf { it.isNotBlank() }
        return id to (named ?: "You")
    }

    /** A field, or null when the answer leaves it out or sends null. */
    fun JsonElement?.present(): JsonElement? = if (this == null || isNull) null else this
}
