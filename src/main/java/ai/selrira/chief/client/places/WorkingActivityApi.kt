/*
 * Calls the chief_board_activity tool with a span, an optional space id and an optional zone, then
 * checks the reply before wrapping it. The arguments are checked with pre before any call is made.
 * The reply must hold an activity object with a parseable observedAt, the expected schema and a
 * size below 4,000,000 bytes. It must also carry a text of at most 64,000 characters. Otherwise
 * ChiefError.unreadable is thrown.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonObject

/** Reads the owner's working activity through chief_board_activity. */
class WorkingActivityApi internal constructor(private val tools: ToolClient) {
    /** chief_board_activity: the owner's own reading of the work. */
    @Throws(ChiefError::class)
    suspend fun read(span: String, spaceId: String?, tz: String?): WorkingActivityRead {
        pre(span in WORKING_SPANS) { "a span the read covers" }
        // Null means every space; otherwise the id must be a 26-character ULID.
        pre(spaceId == null || SPACE_ID.matches(spaceId)) { "a space by its id, or every space" }
        pre(tz == null || tz.length in 1..64) { "a zone by its name" }
        val v = tools.call(
            "chief_board_activity",
            ChiefJson.objectOf("span" to span, "spaceId" to spaceId, "tz" to tz),
        )
        val activity = v["activity"] as? JsonObject ?: throw ChiefError.unreadable("chief_board_activity")
        // A reading must say when it looked: without a valid observation moment it is refused.
        val observedAt = activity["observedAt"].string
            ?.takeIf { ChiefTime.date(it) != null } ?: throw ChiefError.unreadable("chief_board_activity")
        // String.length counts UTF-16 units, not bytes.
        val text = v["text"].string?.takeIf { it.length <= 64_000 }
            ?: throw ChiefError.unreadable("chief_board_activity")
        if (activity["schema"].string != "chief.working.activity/1") {
            throw ChiefError.unreadable("chief_board_activity")
        }
        // The size is taken from the UTF-8 bytes of the re-serialized object, after the cheaper
        // checks have passed.
        if (activity.toString().toByteArray().size > 4_000_000) {
            throw ChiefError.unreadable("chief_board_activity")
        }
        // observedAt is stored as the original string, not as the parsed date.
        val value = WorkingActivityRead(observedAt, activity, text)
        post(value.wire["schema"].string == "chief.working.activity/1") {
            "the read carries its schema"
        }
        return value
    }

}
