package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonNull

/**
 * The directory's calls — mark-read, mute, move, sort, sections and the group calls. A call whose
 * answer does not confirm it throws.
 */
class DirectoryApi(val tools: ToolClient) {

    /** asks `{ all: true }` and returns the server's `marked` count. */
    suspend fun markAllRead(): Int {
        val reply = tools.call("chief_directory_read", ChiefJson.objectOf("all" to true))
        val marked = ChatJson.count(reply["marked"])
        // A negative count throws as a broken postcondition.
        check(ContractKind.POSTCONDITION, marked >= 0) { "a count" }
        return marked
    }

    /** marks `rowKeys` read and returns the server's `marked` count. 1 to 100 rows. */
    suspend fun markRead(rowKeys: List<String>): Int {
        // Zero rows fail, as do more than 100 or any key that is not readable.
        pre(rowKeys.count() in 1..100 && rowKeys.all(DirectoryRows::readable)) {
            "1 to 100 rows, by their keys"
        }
        val reply = tools.call("chief_directory_read", ChiefJson.objectOf("rowKeys" to rowKeys))
        val marked = ChatJson.count(reply["marked"])
        check(ContractKind.POSTCONDITION, marked >= 0) { "a count" }
        return marked
    }

    /** mutes or unmutes one row. Chief's row takes it like any other. */
    suspend fun mute(id: String, muted: Boolean) {
        // Chief's row is let through by its key alone; every other row must be placeable.
        pre(id == "chief" || DirectoryRows.placeable(id)) {
            "Chief's row, or a space's, a person's or an agent's"
        }
        tools.call(
            "chief_directory_mute",
            ChiefJson.objectOf(
                "rowKey" to id,
                "muted" to muted,
            ),
        )
    }

    /** moves `rowKey` into `section`, before another row or to the end, expecting `version`.
     *  `shown` names the sectionwide rowKeys the grid displayed; required outside `pinned` unless
     *  the spot is the sorted one. The answer is held to the move asked — its section, its pin
     *  and its group. */
    suspend fun move(
        id: String,
        section: DirectorySectionKey,
        before: DirectoryBefore,
        shown: List<String>?,
        version: String?,
        operationId: String,
    ): LayoutAnswer {
        pre(DirectoryRows.placeable(id) && before.key != id) { "a row, and another row it goes before" }
        // Shown may be null only in Pinned or at the sorted spot. Any other spot needs the rows
        // the grid displayed.
        pre(section == DirectorySectionKey.Pinned || before == DirectoryBefore.Sorted || shown != null) {
            "shown with a spot outside Pinned"
        }
        // The set's size equals the list's only when no rowKey repeats, so ["a", "b", "a"] fails.
        // An empty list passes.
        pre(shown == null || (shown.count() <= 2000 && shown.toSet().count() == shown.count())) {
            "the section's rows, each once"
        }
        pre(version == null || DirectoryLayout.isToken(version)) { "a move's token" }
        // The id must already be lowercase; an uppercase UUID fails even though it is a valid
        // UUID.
        pre(operation(operationId)) { "a lowercase operation id" }
        // Sorted and End must stay distinct on the wire: Sorted passes a plain null, End an
        // explicit JsonNull. Folding them into one value would lose the difference between the
        // sorted spot and the end.
        val beforeRow: Any? = when (before) {
            DirectoryBefore.Sorted -> null
            DirectoryBefore.End -> JsonNull
            is DirectoryBefore.Before -> before.key
        }
        val reply = tools.call(
            "chief_directory_move",
            ChiefJson.objectOf(
                "rowKey" to id,
                "section" to section.wire,
                "before" to beforeRow,
                "shown" to shown,
                "expectedVersion" to version,
                "operationId" to operationId,
            ),
        )
        // Each check throws as unreadable when the answer does not match the move asked. The
        // section must echo back, Pinned must report pinned as true, and a group must name the
        // same groupId.
        if (reply["section"].string != section.wire) throw ChiefError.unreadable("chief_directory_move")
        if (section == DirectorySectionKey.Pinned && reply["pinned"].bool != true) {
            throw ChiefError.unreadable("chief_directory_move")
        }
        if (section is DirectorySectionKey.Group && ChatJson.text(reply["groupId"]) != section.groupId) {
            throw ChiefError.unreadable("chief_directory_move")
        }
        return LayoutAnswer.of(reply, "chief_directory_move")
    }

    /** `shown` names the sectionwide rowKeys the grid displayed, each once and at most 2000.
     *  Pinned cannot be sorted. */
    suspend fun sort(
        section: DirectorySectionKey,
        sort: DirectorySort,
        shown: List<String>?,
        operationId: String,
    ): LayoutAnswer {
        // Pinned is refused because it keeps the person's own order.
        pre(section != DirectorySectionKey.Pinned) { "a list or a group: Pinned keeps the person's own order" }
        pre(shown == null || (shown.count() <= 2000 && shown.toSet().count() == shown.count())) {
            "the section's rows, each once"
        }
        pre(operation(operationId)) { "a lowercase operation id" }
        val reply = tools.call(
            "chief_directory_sort",
            ChiefJson.objectOf(
                "section" to section.wire,
                "sort" to sort.wire,
                "shown" to shown,
                "operationId" to operationId,
            ),
        )
        // A reply naming another sort, or none, throws, since the sort did not take.
        if (reply["sort"].string != sort.wire) throw ChiefError.unreadable("chief_directory_sort")
        return LayoutAnswer.of(reply, "chief_directory_sort")
    }

    /** agents apart from people or not. The answer is held to the ask — a sections switch that
     *  answers with another arrangement did not take. */
    suspend fun sections(apart: Boolean, operationId: String): LayoutAnswer {
        pre(operation(operationId)) { "a lowercase operation id" }
        val value = if (apart) "apart" else "together"
        val reply = tools.call(
            "chief_directory_sections",
            ChiefJson.objectOf("agents" to value, "operationId" to operationId),
        )
        // The reply's agents value must equal the string sent, apart or together.
        if (reply["agents"].string != value) throw ChiefError.unreadable("chief_directory_sections")
        return LayoutAnswer.of(reply, "chief_directory_sections")
    }

    /** the organization apart from its spaces or not — the `orgs` dimension on the same tool.
     *  The answer is held to the ask. */
    suspend fun orgSections(apart: Boolean, operationId: String): LayoutAnswer {
        pre(operation(operationId)) { "a lowercase operation id" }
        val value = if (apart) "apart" else "together"
        val reply = tools.call(
            "chief_directory_sections",
            ChiefJson.objectOf("orgs" to value, "operationId" to operationId),
        )
        val layout = LayoutAnswer.of(reply, "chief_directory_sections")
        // This reads the parsed arrangement, not a raw field as sections does. An answer
        // LayoutAnswer cannot read throws there first, before this comparison.
        if (layout.arrangement.orgsApart != apart) throw ChiefError.unreadable("chief_directory_sections")
        return layout
    }

    /** creates a group from `rows` (up to five hundred), each expected at its listed version; a
     *  non-null sort switches its own list. The group's id is the answer's, not a guess. */
    suspend fun createGroup(
        name: String,
        rows: List<DirectoryGroupRow>,
        before: String?,
        after: String?,
        operationId: String,
        sort: DirectorySort?,
    ): LayoutAnswer {
        // The trimmed name is what is sent; the check below is given the name as passed.
        val trimmed = name.trim()
        pre(DirectoryRows.groupName(name)) { "a name of 1 to 40 characters" }
        // Duplicates are found by rowKey alone, so two entries for one row at different versions
        // still fail. Zero rows pass.
        pre(rows.count() <= 500 && rows.map { it.rowKey }.toSet().count() == rows.count()) {
            "at most 500 rows, each once"
        }
        pre(operation(operationId)) { "a lowercase operation id" }
        val reply = tools.call(
            "chief_directory_group",
            ChiefJson.objectOf(
                "action" to "create",
                "name" to trimmed,
                // An empty list of rows is sent as null.
                "rows" to rows.takeIf { it.isNotEmpty() }
                    ?.map { ChiefJson.objectOf("rowKey" to it.rowKey, "expectedVersion" to it.expected.field()) },
                "before" to before,
                "after" to after,
                "sort" to sort?.wire,
                "operationId" to operationId,
            ),
        )
        val layout = LayoutAnswer.of(reply, "chief_directory_group")
        // A create answer with no groupId throws, so callers always get the server's id.
        if (layout.groupId == null) throw ChiefError.unreadable("chief_directory_group")
        return layout
    }

    /** renames `groupId` to `name`, trimmed, expecting its version. */
    suspend fun renameGroup(
        groupId: String,
        name: String,
        operationId: String,
        expected: DirectoryExpected,
    ): LayoutAnswer {
        pre(groupId.isNotEmpty() && DirectoryRows.groupName(name)) { "a group, and a name of 1 to 40 characters" }
        pre(operation(operationId)) { "a lowercase operation id" }
        val reply = tools.call(
            "chief_directory_group",
            ChiefJson.objectOf(
                "action" to "rename",
                "groupId" to groupId,
                "name" to name.trim(),
                "operationId" to operationId,
                "expectedVersion" to expected.field(),
            ),
        )
        return LayoutAnswer.of(reply, "chief_directory_group")
    }

    /** moves `groupId` before or after another group, expecting its version; a missing `before`
     *  is sent as an explicit null. */
    suspend fun moveGroup(
        groupId: String,
        before: String?,
        after: String?,
        operationId: String,
        expected: DirectoryExpected,
    ): LayoutAnswer {
        // A null before or after passes these inequalities. Only a neighbour equal to the group
        // itself is refused.
        pre(groupId.isNotEmpty() && before != groupId && after != groupId) {
            "a group, and others beside it"
        }
        pre(operation(operationId)) { "a lowercase operation id" }
        // Before goes out as an explicit JsonNull when absent, while after is passed as it is.
        val reply = tools.call(
            "chief_directory_group",
            ChiefJson.objectOf(
                "action" to "move",
                "groupId" to groupId,
                "before" to (before ?: JsonNull),
                "after" to after,
                "operationId" to operationId,
                "expectedVersion" to expected.field(),
            ),
        )
        return LayoutAnswer.of(reply, "chief_directory_group")
    }

    /** deletes `groupId`, expecting its version. */
    suspend fun deleteGroup(groupId: String, operationId: String, expected: DirectoryExpected): LayoutAnswer {
        pre(groupId.isNotEmpty()) { "a group" }
        pre(operation(operationId)) { "a lowercase operation id" }
        val reply = tools.call(
            "chief_directory_group",
            ChiefJson.objectOf(
                "action" to "delete",
                "groupId" to groupId,
                "operationId" to operationId,
                "expectedVersion" to expected.field(),
            ),
        )
        return LayoutAnswer.of(reply, "chief_directory_group")
    }

    /** an operation id is a lowercase UUID. */
    fun operation(operationId: String): Boolean =
        operationId == operationId.lowercase() && ChatApi.isUuid(operationId)
}
