/*
 * Wraps a ToolClient with typed calls to the collaboration tools. Most methods check their
 * arguments with pre, send one named tool call with a JSON argument object, and reject malformed
 * or oversized replies with ChiefError.unreadable. The composite path runs from summary to
 * snapshot, then firstRead, then read, and finally tools.call. No state is kept between calls
 * beyond the injected client.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.client.ToolClient

import android.os.SystemClock

import kotlinx.serialization.json.JsonObject

/** Scoped collaboration tools. */
class CollaborationApi(private val tools: ToolClient) {
    /** Reads one page of a work context's collaboration log. */
    suspend fun log(
        scope: CollaborationScope,
        contextId: String,
        ownerId: String,
        filter: Boolean,
        cursor: String? = null,
        limit: Int = 20,
    ): CollaborationLog {
        // Both IDs must pass ChatApi.isUuid, and the page size is limited to 1 to 100.
        pre(
            ChatApi.isUuid(contextId) && ChatApi.isUuid(ownerId) && limit in 1..100,
        ) { "one exact work context and its owner" }
        // The list is mutable so that the cursor can be appended only when one is given. A filter
        // value of true is sent as "everything" and false as "updates".
        val arguments = mutableListOf<Pair<String, Any?>>(
            "contextId" to contextId,
            "scope" to scope.wire,
            "ownerId" to ownerId,
            "filter" to if (filter) "everything" else "updates",
            "limit" to limit,
        )
        // A null cursor leaves the key out of the argument object entirely.
        cursor?.let { arguments += "cursor" to it }
        return CollaborationLog.of(
            tools.call("chief_collaboration_log", ChiefJson.objectOf(*arguments.toTypedArray())),
        )
    }

    /** Repositories suggested for a Space that it does not follow yet. */
    suspend fun suggestions(spaceId: String): List<CollaborationSuggestion> {
        pre(isSpaceId(spaceId)) { "an actual Edge Space ID" }
        val response = tools.call(
            "chief_collaboration_suggestions",
            ChiefJson.objectOf("spaceId" to spaceId),
        )
        // Both arrays are required. If either one is missing, the whole reply is treated as
        // unreadable.
        val attachedRows = response["attached"].array
            ?: throw ChiefError.unreadable("repository suggestions")
        val rows = response["suggested"].array
            ?: throw ChiefError.unreadable("repository suggestions")
        // Oversized replies are rejected rather than truncated: more than 200 attached entries or
        // more than 50 suggestions fails the call.
        if (attachedRows.size > 200 || rows.size > 50) {
            throw ChiefError.unreadable("repository suggestions")
        }
        // A single non-string entry fails the whole call.
        val attached = attachedRows
            .map { it.string ?: throw ChiefError.unreadable("repository suggestions") }
            .toSet()
        // Already attached repositories are dropped, and for duplicate IDs the first occurrence is
        // kept. For example, suggested a, b, a with b attached yields only a.
        val suggestions = rows.map { row ->
            CollaborationSuggestion(
                repoId = row.word("repoId", 1000),
                agentLabel = row.optionalWord("agentLabel", 800),
            )
        }.filter { it.repoId !in attached }.distinctBy { it.repoId }
        // This check restates the filter above as a postcondition.
        check(ContractKind.POSTCONDITION, suggestions.none { it.repoId in attached }) {
            "only what is not followed yet"
        }
        return suggestions
    }

    /** Continue or long-watch one audience. */
    suspend fun read(
        scope: CollaborationScope,
        cursor: String? = null,
        waitMs: Int = 0,
        described: Boolean = false,
        older: Boolean = false,
        limit: Int = 25,
    ): CollaborationPage {
        // waitMs is limited to 0 to 15,000 and a cursor to at most 524,288 characters.
        pre(
            waitMs in 0..15_000 && limit in 1..100 &&
                (cursor == null || cursor.length in 1..524_288),
        ) { "a bounded scoped continuation/watch" }
        // A waitMs of zero and false flags become null through takeIf, so only active options
        // carry a value.
        return CollaborationPage.of(
            tools.call(
                "chief_collaboration_list",
                ChiefJson.objectOf(
                    "scope" to scope.wire,
                    "limit" to limit,
                    "cursor" to cursor,
                    "waitMs" to waitMs.takeIf { it > 0 },
                    "described" to true.takeIf { described },
                    "older" to true.takeIf { older },
                ),
            ),
            scope,
        )
    }

    /**
     * Reads the first described page of up to 50 rows; null when the server
     * rejects the request as invalid input.
     */
    suspend fun firstRead(scope: CollaborationScope): CollaborationPage? = try {
        read(scope, described = true, limit = 50)
    } catch (error: ChiefError) {
        // Only INVALID_INPUT is converted to null. Every other ChiefError propagates to the
        // caller.
        if (error.code == ChiefError.Code.INVALID_INPUT) null else throw error
    }

    /**
     * Calling the settings tool with an empty object reads the settings. patchSettings uses the
     * same tool name with schema fields added.
     */
    suspend fun settings(): CollaborationSettings = CollaborationSettings.of(
        tools.call("chief_collaboration_settings", ChiefJson.objectOf()),
    )

    /**
     * The owner and policy revision the caller last saw are sent with the patch. The revision must
     * be positive and the patch must not be empty.
     */
    suspend fun patchSettings(
        expectedOwnerId: String,
        expectedRevision: Long,
        patch: JsonObject,
    ): CollaborationSettings {
        pre(
            ChatApi.isUuid(expectedOwnerId) && expectedRevision > 0L && patch.isNotEmpty(),
        ) { "the reviewed owner/revision and changed leaves" }
        val settings = CollaborationSettings.of(
            tools.call(
                "chief_collaboration_settings",
                ChiefJson.objectOf(
                    "schema" to "chief-collaboration-settings/v2",
                    "expected_owner_id" to expectedOwnerId,
                    "expected_policy_revision" to expectedRevision,
                    "patch" to patch,
                ),
            ),
        )
        // The owner comparison ignores case. A different owner is reported as UNAUTHORIZED with
        // the code "account_changed", even though the server accepted the call.
        if (!settings.ownerId.equals(expectedOwnerId, ignoreCase = true)) {
            throw ChiefError(
                ChiefError.Code.UNAUTHORIZED,
                "The signed-in account changed. Reopen this view.",
                "account_changed",
            )
        }
        return settings
    }

    /**
     * enabled is passed as given, including null. The method returns the boolean state from the
     * reply.
     */
    suspend fun participation(spaceId: String, enabled: Boolean? = null): Boolean {
        pre(isSpaceId(spaceId)) { "an actual Edge Space ID" }
        val response = tools.call(
            "chief_collaboration_participation",
            ChiefJson.objectOf("spaceId" to spaceId, "enabled" to enabled),
        )
        // The reply must echo exactly the requested Space ID, compared case-sensitively.
        if (response["spaceId"].string != spaceId) {
            throw ChiefError.unreadable("Space participation")
        }
        return response["enabled"].bool ?: throw ChiefError.unreadable("Space participation")
    }

    suspend fun privacy(
        contextId: String,
        isPrivate: Boolean?,
        scope: CollaborationScope?,
    ) {
        // At least one of isPrivate or scope must be set, and the Fleet scope is never accepted
        // here.
        pre(
            ChatApi.isUuid(contextId) && (isPrivate != null || scope != null) &&
                scope != CollaborationScope.Fleet,
        ) { "one explicit context or selected audience choice" }
        tools.call(
            "chief_collaboration_privacy",
            ChiefJson.objectOf(
                "contextId" to contextId,
                "private" to isPrivate,
                "scope" to scope?.wire,
            ),
        )
    }

    suspend fun repositories(
        spaceId: String,
        operation: String = "list",
        repoId: String? = null,
    ): List<String> {
        // A repoId is required for attach and detach but not for list.
        pre(
            isSpaceId(spaceId) && operation in setOf("list", "attach", "detach") &&
                (operation == "list" || !repoId.isNullOrEmpty()),
        ) { "one explicit repository operation in an actual Space" }
        // Outgoing IDs are capped at 1,000 characters, while IDs read back are allowed up to
        // 4,000.
        pre(repoId == null || repoId.length <= 1_000) { "a bounded exact repository identifier" }
        val rows = tools.call(
            "chief_collaboration_repositories",
            ChiefJson.objectOf("spaceId" to spaceId, "operation" to operation, "repoId" to repoId),
        )["repositories"].array
            ?: throw ChiefError.unreadable("Space repositories")
        // More than 200 rows, or any duplicate ID below, makes the reply unreadable.
        if (rows.size > 200) {
            throw ChiefError.unreadable("Space repositories")
        }
        val identifiers = rows.map { it.word("repoId", 4_000) }
        if (identifiers.toSet().size != identifiers.size) {
            throw ChiefError.unreadable("Space repositories")
        }
        return identifiers
    }

    /** Counts one audience's participants and their overlaps. */
    suspend fun summary(scope: CollaborationScope): CollaborationSummary? {
        // When no snapshot can be built, the summary is null.
        val snapshot = snapshot(scope) ?: return null
        // A monotonic clock is used, so each row's active check does not shift when the wall clock
        // changes.
        val now = SystemClock.elapsedRealtime()
        val counts = collaborationCounts(
            snapshot.rows,
            collaborationOverlaps(snapshot.rows) { row -> row.resources },
            now,
        )
        // atLeast is false for a complete snapshot. Otherwise it is true only when every row is
        // active, which includes the case of an empty list.
        return counts.copy(atLeast = if (snapshot.complete) false else snapshot.rows.all {
            it.active(now)
        })
    }

    /** One exact bounded collaboration snapshot for an owned work context. */
    suspend fun snapshot(
        scope: CollaborationScope,
    ): CollaborationSnapshot? {
        // A null result, meaning invalid input, falls through to plain paging.
        val first = firstRead(scope)
        // The first page is used directly when it is complete or can be watched. Older history
        // counts when olderContexts is set, or when olderWordless is set outside the Fleet scope.
        if (first != null && (first.complete || first.watchCursor != null)) {
            return CollaborationSnapshot(
                first.participants,
                first.complete,
                first.olderContexts ||
                    (scope != CollaborationScope.Fleet && first.olderWordless),
            )
        }
        // Rows are keyed by ID and keep their first insertion order. An Upsert replaces a row in
        // place and a Withdraw removes it.
        val rows = LinkedHashMap<String, CollaborationParticipant>()
        var cursor: String? = null
        // At most eight pages are read, starting again from a null cursor. If none of them is
        // complete, the method returns null.
        repeat(8) {
            val page = read(scope, cursor)
            page.participants.forEach { rows[it.id] = it }
            page.changes.forEach { change ->
                when (change) {
                    is CollaborationChange.Upsert -> rows[change.participant.id] = change.participant
                    is CollaborationChange.Withdraw -> rows.remove(change.id)
                }
            }
            if (page.complete) return CollaborationSnapshot(rows.values.toList(), complete = true)
            cursor = page.cursor
        }
        return null
    }

    /**
     * isSpaceId backs the pre checks in suggestions, participation and repositories.
     */
    companion object {
        /** Whether [value] is a valid Space identifier. */
        fun isSpaceId(value: String): Boolean = spaceIdPattern.matches(value)
    }
}
