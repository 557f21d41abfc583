package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/**
 * Reads the recorded uses of one cap or of one key, a page at a time.
 */
class UsesApi(private val tools: ToolClient) {

    /**
     * A page never holds more than limit events, and may hold fewer once unreadable entries and
     * repeated ids are dropped.
     */
    suspend fun page(capId: String? = null, keyId: String? = null, limit: Int = 25): List<UseEvent> {
        // Exactly one of the two filters is given.
        pre((capId == null) != (keyId == null)) { "the uses of one cap or of one key" }
        pre((listOfNotNull(capId, keyId)).all { it.isNotEmpty() && it.length <= 40 }) {
            "a filter names an id of up to 40 characters"
        }
        pre(limit in 1..100) { "a page of 1 to 100 events" }
        val result = tools.call(
            "chief_stream_list",
            ChiefJson.objectOf("capId" to capId, "keyId" to keyId, "limit" to limit),
        )
        val events = result.get("events").array
            ?: throw ChiefError.unreadable("chief_stream_list")
        // Entries that UseEvent.of cannot read are skipped rather than failing the page.
        val mapped = events.mapNotNull { UseEvent.of(it) }
        // Keeps the first event of each id, in order.
        val seen = mutableSetOf<String>()
        // seen.add returns false for an id already kept, so only the first event of each id stays.
        val slice = mapped.filter { seen.add(it.id) }.take(limit)
        post(slice.size <= limit) { "at most a page of events" }
        post(
            capId == null || slice.all { event ->
                val cap = event.cap
                // An event with no cap still passes the cap check.
                cap == null || cap.id == capId
            }
        ) { "only that cap's events" }
        return slice
    }
}
