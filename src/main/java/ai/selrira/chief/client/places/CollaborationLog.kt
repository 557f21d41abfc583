/*
 * Decodes one JSON read of the collaboration log through the companion's of function. A wrong
 * schema tag, a missing entries array or too many entries throws an unreadable error, while single
 * malformed entries are dropped instead.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/** A read of the collaboration log: entries, the next cursor, the count remaining and progress. */
data class CollaborationLog(
    val entries: List<CollaborationLogEntry>,
    val next: String?,
    val remaining: Int,
    val progress: CollaborationProgress?,
) {
    companion object {
        val KINDS = setOf("progress", "session_end", "plan", "statement", "ask", "started", "ended")

        fun of(value: JsonElement): CollaborationLog {
            if (value["schema"]?.string != "chief-collaboration-log/v1") {
                throw ChiefError.unreadable("collaboration activity")
            }
            val raw = value["entries"]?.array
                ?: throw ChiefError.unreadable("collaboration activity")
            // More than 100 entries rejects the whole read rather than truncating it.
            if (raw.size > 100) {
                throw ChiefError.unreadable("collaboration activity")
            }
            // An entry without a parseable time, a kind in KINDS or a body is skipped, so three
            // entries with one unknown kind yield two.
            val entries = raw.mapNotNull { entry ->
                val at = entry["at"]?.string?.let(ChiefTime::date) ?: return@mapNotNull null
                val kind = entry["kind"]?.string?.takeIf(KINDS::contains) ?: return@mapNotNull null
                val body = entry["entry"] ?: return@mapNotNull null
                CollaborationLogEntry(at, kind, body)
            }
            // A cursor that is empty or longer than 512 characters becomes null, and a missing or
            // negative remaining count becomes 0.
            return CollaborationLog(
                entries,
                value["read"]?.get("nextCursor")?.string?.takeIf { it.isNotEmpty() && it.length <= 512 },
                (value["read"]?.get("remaining")?.int ?: 0).coerceAtLeast(0),
                CollaborationProgress.of(value["progress"]),
            )
        }
    }
}
