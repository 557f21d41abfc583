/*
 * Turns one `chief-collaboration/v1` JSON page into a `CollaborationPage`, checking that the page
 * agrees with itself and with the scope the caller asked for. `of` reads the scope, time, cursor,
 * mode, item arrays and read facts, then runs cross-checks, and only then parses participants and
 * changes against the page's `asOf` time. Any failed check throws
 * `ChiefError.unreadable("chief_collaboration_list")`, so the caller gets either a whole page or
 * none of it. Coverage view flags are read last and turned into plain booleans.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** The parsed, validated collaboration page. */
data class CollaborationPage(
    val scope: CollaborationScope,
    val asOf: Instant,
    val cursor: String,
    val mode: String,
    val participants: List<CollaborationParticipant>,
    val changes: List<CollaborationChange>,
    val complete: Boolean,
    /** Null once the read is complete; otherwise the page's own cursor. */
    val next: String?,
    /** Only accepted on snapshot pages whose read is not complete. */
    val watchCursor: String?,
    val olderContexts: Boolean,
    val olderWordless: Boolean,
    val olderIncluded: Boolean,
    /** Set when the view is described-only or explicitly excludes older contexts. */
    val narrowed: Boolean,
) {
    companion object {
        /**
         * Validates a `chief-collaboration/v1` page against the requested scope. A page
         * with contradictory mode, read, range, or watch facts is rejected as a whole.
         */
        fun of(value: JsonElement, requested: CollaborationScope): CollaborationPage {
            // The scope is parsed before any other field, but it is compared with `requested` only
            // in the later combined check.
            val scope = CollaborationScope.of(value["scope"])
            fun rejected() = ChiefError.unreadable("chief_collaboration_list")
            val asOf = value["asOf"].string?.let(ChiefTime::date) ?: throw rejected()
            // Cursors may be up to 512 * 1024 = 524288 characters long; `nextCursor` and
            // `watchCursor` share that cap.
            val cursor = value.word("cursor", 512 * 1024)
            val mode = value.word("mode", 20)
            val participants = value["participants"].array ?: throw rejected()
            val changes = value["changes"].array ?: throw rejected()
            val complete = value["read"]["complete"].bool ?: throw rejected()
            val next = value["read"]?.optionalWord("nextCursor", 512 * 1024)
            val watchCursor = value["read"]?.optionalWord("watchCursor", 512 * 1024)
            // A watch cursor is only allowed when it is non-empty, the read is still incomplete
            // and the mode is `snapshot`.
            if (watchCursor != null && (watchCursor.isEmpty() || complete || mode != "snapshot")) {
                throw rejected()
            }
            val rawView = value["coverage"]["view"]
            // Participants and changes together are capped at 100, so 60 participants plus 41
            // changes is rejected.
            if (
                value["schema"].string != "chief-collaboration/v1" ||
                scope != requested ||
                mode !in setOf("snapshot", "changes") ||
                participants.size + changes.size > 100
            ) {
                throw rejected()
            }
            val returned = value["read"]["returned"].int ?: throw rejected()
            // An incomplete page must repeat its own cursor as `nextCursor`, and a complete page
            // must send none. For example, cursor "c1" with complete false needs next "c1".
            // Snapshot pages may carry only participants, and changes pages only changes.
            if (
                returned != participants.size + changes.size || value["coverage"].obj == null ||
                (complete && next != null || !complete && next != cursor) ||
                (if (mode == "snapshot") changes.isNotEmpty() else participants.isNotEmpty())
            ) {
                throw rejected()
            }
            val parsedParticipants = participants.map { CollaborationParticipant.of(it, asOf) }
            // A repeated participant id rejects the whole page, not just the duplicate.
            if (parsedParticipants.map { it.id }.toSet().size != parsedParticipants.size) {
                throw ChiefError.unreadable("chief_collaboration_list")
            }
            val parsedChanges = changes.map { raw ->
                val id = raw.word("contextId", 36)
                // `contextId` is capped at 36 characters and must pass `isUuid`. It is lowercased
                // before it is stored or compared.
                if (!ChatApi.isUuid(id)) {
                    throw ChiefError.unreadable("chief_collaboration_list")
                }
                // `bound` and `restart` are stored as `Upsert`, the same as `upsert`. A missing or
                // unknown kind rejects the page.
                when (raw["kind"].string ?: throw ChiefError.unreadable("chief_collaboration_list")) {
                    "withdraw" -> CollaborationChange.Withdraw(id.lowercase())
                    "upsert", "bound", "restart" -> {
                        val participant = CollaborationParticipant.of(raw["participant"]
                            ?: throw ChiefError.unreadable("chief_collaboration_list"), asOf)
                        // The embedded participant must describe the same context that the change
                        // names.
                        if (participant.id != id.lowercase()) {
                            throw ChiefError.unreadable("chief_collaboration_list")
                        }
                        CollaborationChange.Upsert(participant)
                    }
                    else -> throw ChiefError.unreadable("chief_collaboration_list")
                }
            }
            // Missing view flags count as false. `narrowed` is set only when `olderIncluded` is
            // explicitly false, so a missing `olderIncluded` does not narrow the view.
            return CollaborationPage(
                scope,
                asOf,
                cursor,
                mode,
                parsedParticipants,
                parsedChanges,
                complete,
                next,
                watchCursor,
                rawView["olderContexts"].bool == true,
                rawView["olderWordlessContexts"].bool == true,
                rawView["olderIncluded"].bool == true,
                rawView["describedOnly"].bool == true || rawView["olderIncluded"].bool == false,
            )
        }
    }
}
