/*
 * Validates one page of the scoped session directory response against the query that requested it,
 * then builds the page object. Schema name and version, page size within query.limit, matched
 * count and echoed view must all agree, or the page is refused as unreadable. Rows are then
 * parsed, and the whole page fails if any row is dropped or repeats a fact key. memoryNote adds a
 * user-facing note only when the response reports memory as down.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

data class SessionDirectoryPage(
    val sessions: List<SessionDirectorySession>,
    val nextCursor: String?,
    val matched: Int,
    val coverage: JsonElement,
    val scope: JsonElement,
    val memoryNote: String?,
) {
    companion object {
        fun of(value: JsonElement, query: SessionDirectoryQuery): SessionDirectoryPage {
            val rows = value["sessions"].array
            val matched = value["read"]["matched"].int
            // Matched counts every match across pages, so it may exceed the rows shown but never
            // fall below them. For example, limit 40 with 41 rows throws, and matched 10 with 12
            // rows throws.
            if (
                value["schema"].string != "chief-session-directory/v1" ||
                value["schemaVersion"].int != 1 ||
                rows == null || rows.size > query.limit ||
                matched == null || matched < rows.size ||
                value["scope"]["view"].string != query.view.wire
            ) throw ChiefError.unreadable("scoped session directory; this Chief may need an update")

            val sessions = rows.mapNotNull { SessionDirectorySession.of(it) }
            // Because mapNotNull silently drops rows it cannot parse, a size mismatch reveals any
            // dropped row. Collapsing factKey values into a set reveals duplicates, as in 3 rows
            // with 2 distinct keys.
            if (sessions.size != rows.size || sessions.map { it.factKey }.toSet().size != sessions.size) {
                throw ChiefError.unreadable("session directory identities")
            }
            return SessionDirectoryPage(
                sessions = sessions,
                nextCursor = ChatJson.text(value["read"]["nextCursor"]),
                matched = matched,
                coverage = value["coverage"] ?: JsonNull,
                scope = value["scope"] ?: JsonNull,
                memoryNote = memoryNote(value),
            )
        }

        fun memoryNote(value: JsonElement): String? {
            val memory = value["memory"]
            // Memory counts as down only when memoryAvailable is explicitly false or code is
            // memory_unavailable. A missing memoryAvailable reads as null, so then only the code
            // can trigger the note.
            if (
                memory == null || memory is JsonNull ||
                (memory["memoryAvailable"].bool != false &&
                    memory["code"].string != "memory_unavailable")
            ) return null

            // A server note longer than 600 characters, or an absent one, is replaced by the fixed
            // text below.
            val note = ChatJson.text(memory["note"])
                ?.takeIf { it.length <= 600 }
                ?: "Memory is unavailable right now, so these sessions come from Chief's control store alone: their names are here and you can still message them, but their latest output is left out until memory is back."
            // This guarantees the returned note is non-empty and at most 600 characters, whichever
            // source it came from.
            check(ContractKind.POSTCONDITION, note.isNotEmpty() && note.length <= 600) {
                "a short note that memory is down"
            }
            return note
        }
    }
}
