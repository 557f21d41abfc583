package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.pre
import java.time.DateTimeException
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject

/**
 * A daily or weekly schedule rule, its cadence in words, and the zone
 * mode; a zone is kept only for a fixed schedule.
 */
class AgentSchedule(
    val rrule: String,
    val words: String,
    private val tzMode: String,
    zoneName: String?,
) {
    /** The zone for a fixed schedule; a schedule in the person's zone
      * carries none. */
    private val zone: String? = if (tzMode == "fixed") zoneName else null

    init {
        // Only the rule's opening is checked here; the rest of the rule text is not parsed.
        pre(rrule.startsWith("FREQ=DAILY") || rrule.startsWith("FREQ=WEEKLY")) {
            "a daily or weekly rule"
        }
        pre(words.isNotEmpty() && words.length <= 200) { "a schedule in words" }
        pre(tzMode in setOf("owner", "fixed")) { "the person's zone, or a fixed one" }
        // In owner mode zoneName is neither checked nor kept, and json writes a null zone.
        pre(tzMode == "owner" || (zoneName != null && isZone(zoneName))) {
            "a fixed schedule names a zone"
        }
    }

    /** The schedule as a JSON object. */
    fun json(): JsonObject = ChiefJson.objectOf(
        "rrule" to rrule,
        "words" to words,
        "tz_mode" to tzMode,
        "zone" to zone,
    )

    companion object {
        /** Whether [name] is a non-empty zone id the platform knows. */
        fun isZone(name: String): Boolean =
            try {
                // ZoneId.of throws a DateTimeException for a malformed or unknown id, which counts
                // as no zone.
                ZoneId.of(name)
                name.isNotEmpty()
            } catch (e: DateTimeException) {
                false
            }
    }
}
