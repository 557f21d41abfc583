package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * One space row in the directory: its count row, its parts, and where it
 * files.
 */
class DirectorySpace(
    val row: SpaceCountRow,
    val unfolded: Boolean,
    /** The space's discussions, each once. */
    val parts: List<DirectoryPart>,
    /** Where this row files: a placeable key, or null. */
    val rowKey: String?,
    val muted: Boolean,
    val hidden: Boolean,
    val also: String?,
    /** Recent activity; never negative. */
    val news: Int,
    /** The archivable key naming this row's archive, or null. */
    val archiveKey: String?,
    val archive: DirectoryListedArchive?,
    /** The space's org. See [RowOrg]. */
    val org: RowOrg?,
    /** What hosts the space's discussions, if known. */
    val host: RowOrg?,
    /** The space's parts cross hosts. */
    val mixed: Boolean,
) {
    init {
        // of() turns a non-placeable rowKey into null, so parsed rows never fail here.
        pre(rowKey == null || DirectoryRows.placeable(rowKey)) { "a space's row key" }
        pre(archiveKey == null || DirectoryRows.archivable(archiveKey)) { "an archive key" }
        // news is checked here, so whatever of() reads must already be zero or more.
        pre(news >= 0) { "a count" }
    }

    val id
        get() = row.id

    /** The row's attribution: the host's name, the org's name, and for a
     *  mixed space the name it is shown under. */
    val hosting: SpaceHosting
        get() = SpaceHosting(
            host?.name,
            org?.name,
            if (mixed) host?.name ?: org?.name else null,
        )

    /** Overlay machine-local truth over the wire row: muted and read.
     *  Reading clears the row's and every part's tally and zeroes news. */
    fun overlaid(
        readAware: Boolean,
        /** The device's muted state for this row, when it has one. */
        mutedOverride: Boolean?,
    ): DirectorySpace {
        // With nothing to overlay, the same instance comes back and no copy is made.
        if (!readAware && mutedOverride == null) {
            return this
        }
        // A null mutedOverride keeps the wire muted. With readAware, the row, every part's tally
        // and news are cleared; all other fields carry over unchanged.
        return DirectorySpace(
            row = if (readAware) row.read() else row,
            unfolded = unfolded,
            parts =
                if (!readAware) {
                    parts
                } else {
                    // Each part keeps its id and title; only its tally is read.
                    parts.map { part -> DirectoryPart(part.discussionId, part.title, part.tally.read()) }
                },
            rowKey = rowKey,
            muted = mutedOverride ?: muted,
            hidden = hidden,
            also = also,
            news = if (readAware) 0 else news,
            archiveKey = archiveKey,
            archive = archive,
            org = org,
            host = host,
            mixed = mixed,
        )
    }

    /** This space without its listed archive. */
    fun withoutArchive() =
        if (archive == null) {
            this
        } else {
            // Positional arguments: the order must match the constructor's, with null in archive's
            // place.
            DirectorySpace(row, unfolded, parts, rowKey, muted, hidden, also, news, archiveKey, null, org, host, mixed)
        }

    companion object {
        /** Parse one wire space: the count row's fields, then its parts,
         *  each discussion once. */
        fun of(value: JsonElement): DirectorySpace? {
            // A value that is not a count row drops the whole space.
            val row = SpaceCountRow.of(value) ?: return null
            // Parts without a discussionId are dropped, a part without a title gets "A
            // discussion", and a repeated discussionId keeps its first place.
            val seenParts = linkedSetOf<String>()
            val parts =
                (get(value, "parts").array ?: emptyList())
                    .mapNotNull { element ->
                        val id = ChatJson.text(get(element, "discussionId"))
                        if (id == null) {
                            null
                        } else {
                            DirectoryPart(
                                discussionId = id,
                                title = ChatJson.text(get(element, "title")) ?: "A discussion",
                                tally = SpaceTally.of(element),
                            )
                        }
                    }.filter { seenParts.add(it.discussionId) }
            // Only a wire true unfolds; a missing or non-boolean value reads as false.
            val unfolded =
                (
                    get(
                        value,
                        "unfolded",
                    )
                ).bool ==
                    true
            val rowKey = ChatJson.text(get(value, "rowKey"))?.takeIf(DirectoryRows::placeable)
            val muted = get(value, "muted").bool == true
            val hidden = get(value, "hidden").bool == true
            val also = ChatJson.text(get(value, "also"))
            val news = ChatJson.count(get(value, "news"))
            return DirectorySpace(
                row = row,
                unfolded = unfolded,
                parts = parts,
                rowKey = rowKey,
                muted = muted,
                hidden = hidden,
                also = also,
                news = news,
                archiveKey = DirectoryRows.archiveKey(get(value, "archiveKey")),
                archive = DirectoryListedArchive.of(get(value, "archive")),
                org = RowOrg.of(get(value, "org")),
                host = RowOrg.of(get(value, "host")),
                mixed = get(value, "mixed").bool == true,
            )
        }
    }
}
