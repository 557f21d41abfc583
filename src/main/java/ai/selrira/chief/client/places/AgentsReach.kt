package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/**
 * Reach-read extraction for the "What this agent reaches" card. The
 * fields arrive from the tool un-decoded and here land in the closed
 * reach shape the card renders.
 */

/**
 * Bounded plain text the server wrote. Malformed, empty or overlong
 * input returns null so the row is omitted.
 */
internal fun reachText(value: JsonElement?, limit: Int = 2000): String? {
    // Trimming comes first, so whitespace-only input counts as empty and the limit applies to the
    // trimmed length in UTF-16 units.
    val text = value?.string?.trim() ?: return null
    // Overlong text is dropped rather than shortened.
    return text.takeIf { it.isNotEmpty() && it.length <= limit }
}

/** The first [limit] array rows of [value], or nothing when not an
 * array. Element shape is still unknown here. */
internal fun reachRows(value: JsonElement?, limit: Int): List<JsonElement> =
    (value?.array ?: emptyList()).take(limit)

/** The reach read of this agent — which it may read and which it may
 * send to — or null when the detail carries none. */
val AgentDetail.reach: AgentReach? get() = AgentReach.of(reachValue)
