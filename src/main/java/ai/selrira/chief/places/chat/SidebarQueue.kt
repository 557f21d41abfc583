/*
 * Keeps the chat sidebar's arrangement edits in order and sends them one at a time. A gesture
 * becomes an Op, which is appended to the queue, replayed over the confirmed layout to give the
 * drawn layout, and sent by pump from a coroutine. The answer returns through answered or
 * answeredArchive. A conflict goes through conflicted, and a failure through refused or broke.
 * Each of these calls finish and then pump again, so the next op goes out. A serial counter moves
 * on with every change, so a read started before a change is set aside and owed later, and a
 * generation counter bumped by reset makes answers to older sends be ignored.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ArchiveAnswer
import ai.selrira.chief.client.places.ChangeEntry
import ai.selrira.chief.client.places.Directory
import ai.selrira.chief.client.places.DirectoryArrange
import ai.selrira.chief.client.places.DirectoryArrangeRow
import ai.selrira.chief.client.places.DirectoryBefore
import ai.selrira.chief.client.places.DirectoryExpected
import ai.selrira.chief.client.places.DirectoryGroup
import ai.selrira.chief.client.places.DirectoryGroupRow
import ai.selrira.chief.client.places.DirectoryLayout
import ai.selrira.chief.client.places.DirectoryLayoutChange
import ai.selrira.chief.client.places.DirectoryRows
import ai.selrira.chief.client.places.DirectorySectionKey
import ai.selrira.chief.client.places.DirectorySort
import ai.selrira.chief.client.places.LayoutAnswer
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.util.UUID

/**
 * The chat sidebar's arrangement writes: one ordered queue of layout and
 * archive writes, sent one at a time. The panel draws [shown], which is the
 * last [confirmed] layout with every queued write folded in. A read taken while
 * something is queued is set aside, and a refused write is dropped and reported.
 */
class SidebarQueue(private val scope: CoroutineScope) {

    /// The archive version the server answered for a guest Archive, by the op that sent it.
    internal data class Answered(val op: String, val key: String, val version: String)

    /** A guest archive that failed: the words to show, whether it may be retried,
     * and whether it needs the person before it can go through. */
    data class GuestArchiveIssue(
        val words: String,
        val retry: Boolean,
        val needsYou: Boolean,
        val openUrl: String?,
        internal val archive: SidebarArchive,
        /// The id the retry is sent with: the failed attempt's.
        internal val operationId: String,
    )

    /**
     * Set when a read arrives while ops are queued or a conflict is being re-read. settle turns it
     * into owed once the queue is empty and nothing is paused, and conflicted clears it because
     * its re-read covers it.
     */
    private var dirty = false
    /**
     * Bumped only by reset. Each send captures it as its connection and drops any answer or
     * failure that arrives after it has changed.
     */
    private var generation = 0

    /// The op in flight is always the head; null while nothing is being sent.
    private var inFlight: String? = null
    /**
     * Counts mark answers, plus one per reset. readStart records it so that overlaid can tell
     * whether a read began after a given mark was answered.
     */
    private var marks = 0L

    /// A fresh read is owed once the queue drains.
    private var owed = false

    /// Held while a conflict is being re-read.
    private var paused = false

    /// Counts every change the queue sees; a read taken before one is not applied.
    private var serial = 0L

    /// The last arrangement chief confirmed.
    var confirmed by mutableStateOf(DirectoryLayout())
        private set

    /// What the panel draws: [confirmed] with the queued writes folded in.
    var shown by mutableStateOf(DirectoryLayout())
        private set

    /**
     * The ops not yet answered, in send order, including the one in flight. Only the head may be
     * in flight. It is Compose state, so the panel sees every change to it.
     */
    internal var queue by mutableStateOf<List<Op>>(emptyList())
        private set

    /// The server ids of the groups this device made, by their local ids.
    private var localGroups = mapOf<String, String>()

    /// The ids of the ops sent lately, oldest first; bounded.
    private var recent = listOf<String>()

    /// A retry offered after a conflict or a transient failure.
    var retryOffer by mutableStateOf<Pair<String, SidebarIntent>?>(null)
        private set

    /// The failed guest archives, keyed by the archive's `guest:` key.
    var guestIssues by mutableStateOf<Map<String, GuestArchiveIssue>>(emptyMap())
        private set

    /// The marks held over the last read until the server answers them.
    private val overlay = mutableStateOf<List<Mark>>(emptyList())

    /// The versions the server answered for guest Archives, oldest first; bounded.
    private var archiveVersions by mutableStateOf<List<Answered>>(emptyList())

    /// The finished ops, by id, and whether each was answered; bounded.
    private val finished = LinkedHashMap<String, Pair<Op, Boolean>>()

    /// The ops an undo has already been given for.
    private val undone = mutableSetOf<String>()

    /// The version the last answer gave each row or group this device wrote.
    private val ownLatest = mutableMapOf<String, String?>()

    /// The layout write. Set by the live connection.
    var send: suspend (SidebarWrite) -> LayoutAnswer = { error("the sidebar has no connection yet") }

    /// The guest Archive or Restore write. Set by the live connection.
    var sendArchive: suspend (SidebarArchiveWrite) -> ArchiveAnswer = { _ ->
        error("the sidebar has no connection yet")
    }

    /// A paint, without waiting for the next read.
    var onOverlay: () -> Unit = {}

    /// The server answered an archive: `true` for an Archive, `false` for a Restore.
    var archiveAnswered: (SidebarArchive, Boolean) -> Unit = { _, _ -> }

    /// A fresh read of the layout after a conflict; null when there is none.
    var reread: suspend () -> DirectoryLayout? = { error("the sidebar has no connection yet") }

    /// Asks for the read the queue owes.
    var readOwed: () -> Unit = {}

    /**
     * Reports to the panel: an undo offer with its op id, a retry offer with its words, or words
     * to show.
     */
    var notify: (SidebarNotice) -> Unit = {}

    /// A row's name, for the words.
    var name: (String) -> String = { it }

    /// Which rows a confirmed layout keeps.
    var keeps: (String) -> Boolean = { true }

    /// The rows the lists can put in a section.
    var rows: () -> List<DirectoryArrangeRow> = { emptyList() }

    /// Called whenever [shown] changes.
    var onShown: (DirectoryLayout) -> Unit = {}

    /// The wait before the one retry of a transient failure.
    var retryDelayMillis = 1_000L

    /**
     * The invariants are checked on the empty starting state as well.
     */
    init {
        checkInvariant()
    }

    /**
     * One change held over the reads. For an archive, the id is the op's id parsed as a UUID,
     * which is how answeredArchive stamps it and releaseArchives finds its op.
     */
    private class Mark(
        val id: UUID,
        val change: SidebarMark,
        /** The [marks] count when the server answered; null while unanswered. */
        var answeredAt: Long? = null,
        /** When the answer arrived. */
        var answeredTime: Long? = null,
    )

    /** A read in flight, by the serial and the mark count when it started. */
    data class ReadStart(val serial: Long, val marks: Long)

    /**
     * One queued gesture. The inverses and words are worked out from shown when the op is queued,
     * so an undo puts back what the person saw at that moment. rowsUnplaced is true only on an op
     * an undo queues for a DeleteGroup, and then the remade group's rows are sent as Unplaced.
     */
    data class Op(
        val id: String,
        val intent: SidebarIntent,
        /** Set on an op an undo writes: the op it inverts. */
        val undoes: String?,
        val rowsUnplaced: Boolean,
        val inverses: List<SidebarIntent>,
        /// The words of the undo notice.
        val words: String?,
        val undoName: String,
        /** The id a guest Archive's retry is sent with. */
        val archiveRetryId: String? = null,
    )

    /**
     * What an op is sent as. Archive and Restore go through sendArchive, and every other intent
     * goes through send.
     */
    sealed class Sending {
        class Archive(val write: SidebarArchiveWrite) : Sending()
        class Layout(val write: SidebarWrite) : Sending()
    }

    // -- reads ---------------------------------------------------------------

    fun take(arrangement: DirectoryLayout, startedAt: ReadStart): Boolean {
        // Applied only when nothing has changed since it was taken.
        val applied = startedAt.serial == serial && queue.isEmpty() && !paused
        // Example: a read starts at serial 5, and a gesture is queued meanwhile, making it 6. The
        // read is not applied even after that op is answered, because finish bumps the serial
        // again.
        if (applied) {
            confirmed = arrangement
            recompute()
        } else if (queue.isEmpty() && !paused) {
            // Nothing is queued, but the read is stale. Another read is asked for at once, and
            // this one is not applied.
            readOwed()
        } else {
            // Something is queued or paused. The missed read is remembered, and settle or
            // conflicted deals with it later.
            dirty = true
        }
        checkInvariant()
        check(ContractKind.POSTCONDITION, !applied || confirmed == arrangement) { "a read taken is what is confirmed" }
        return applied
    }

    fun guestArchiveIssue(key: String): GuestArchiveIssue? = guestIssues[key]

    /// Whether a guest archive for the key is queued or in flight.
    fun guestArchivePending(key: String): Boolean {
        // Matches Archive intents only, queued undo ops included. A queued Restore of the same key
        // does not count.
        return queue.any {
            (it.intent as? SidebarIntent.Archive)?.archive?.key == key
        }
    }

    /// Sends a failed guest archive again, when it may be retried.
    fun retryGuestArchive(key: String) {
        val issue = guestIssues[key] ?: return
        // retry is true only for an issue recorded from a transient failure, so any other issue is
        // never resent from here.
        if (!issue.retry) return
        // The failed attempt's id goes in as archiveRetryId, and writeOf sends it in place of the
        // new op's id. act also clears the issue for this guest key before queueing.
        act(SidebarIntent.Archive(issue.archive), issue.operationId)
    }

    /**
     * Take this before asking for a read, and pass it to take and overlaid when the read arrives.
     */
    fun readStart(): ReadStart = ReadStart(serial, marks)

    /** The directory with every held mark on top. An answered mark stays while
     * the read cannot have seen its answer and for ten seconds after it; an
     * archive mark the directory does not show yet is reported as stayed. */
    fun overlaid(directory: Directory, start: ReadStart?): Directory {
        // One clock reading serves every mark, so the ten-second window is judged the same way for
        // all of them within a call.
        val now = System.currentTimeMillis()
        // The names of archived keys whose hold ends while the directory still has them in a
        // listing other than NONE.
        val stayed = mutableListOf<String>()
        // The newest archive mark per key.
        val archiveIds = overlay.value
            .filter { it.change is SidebarMark.Archive }
            .associate { (it.change as SidebarMark.Archive).key to it.id }
        // An unanswered mark always stays. For an answered mark, the expiry tests below decide
        // whether it stays.
        val live = overlay.value.filter { mark ->
            val at = mark.answeredAt ?: return@filter true
            val atTime = mark.answeredTime ?: return@filter true
            // Example: a mark answered at count 7 stays for a read started at count 6 within ten
            // seconds. A read started at count 7 or later, or any read more than 10 000 ms after
            // the answer, goes on to the tests below.
            if (!((start != null && start.marks >= at) || now - atTime > 10_000L)) return@filter true
            // Past its window, a Read, ReadAll or Muted mark is dropped. An archive mark is
            // dropped unless it is the newest one for its key.
            val change = mark.change as? SidebarMark.Archive ?: return@filter false
            if (archiveIds[change.key] != mark.id) return@filter false
            // Within ten seconds, an archive the read still lists as LISTED, or a restore the read
            // still shows archived, keeps its hold drawn over that read.
            if (now - atTime <= 10_000L && (if (change.on) {
                    directory.listing(change.key) == Directory.Listing.LISTED
                } else {
                    directory.isArchived(change.key)
                })
            ) {
                return@filter true
            }
            // The hold ends while the archived key still appears in a listing. The panel is told
            // it stayed.
            if (change.on && directory.listing(change.key) != Directory.Listing.NONE) {
                stayed.add(change.name)
            }
            false
        }
        // The state is written only when a mark was dropped, so a call that drops nothing does not
        // touch the overlay.
        if (live.size != overlay.value.size) {
            overlay.value = live
            checkInvariant()
        }
        val read = mutableSetOf<String>()
        val muted = mutableMapOf<String, Boolean>()
        val archiving = mutableSetOf<String>()
        val restoring = mutableSetOf<String>()
        var all = false
        // Marks are taken in overlay order, so a later mark for the same key wins. Muted keeps the
        // last value, and an archive moves its key between archiving and restoring.
        for (mark in live) {
            when (val change = mark.change) {
                is SidebarMark.Read -> read.add(change.key)
                SidebarMark.ReadAll -> all = true
                is SidebarMark.Muted -> muted[change.key] = change.on
                is SidebarMark.Archive -> {
                    // A guest archive shows only once it is answered.
                    if (change.on && change.key.startsWith("guest:") && mark.answeredAt == null) continue
                    if (change.on) {
                        archiving.add(change.key)
                        restoring.remove(change.key)
                    } else {
                        restoring.add(change.key)
                        archiving.remove(change.key)
                    }
                }
            }
        }
        // Each dropped hold is reported only once, because it has already left the overlay before
        // the next call.
        for (name in stayed) notify(SidebarNotice.Said(ChatSidebarWords.stayed(name)))
        return directory.overlaid(read, all, muted).archiving(archiving, restoring)
    }

    /// The newest archive mark's direction for a key; null when there is none.
    fun heldArchive(key: String): Boolean? {
        // Counts every archive mark, answered or not. The last one in the overlay decides.
        val latest = overlay.value
            .lastOrNull { (it.change as? SidebarMark.Archive)?.key == key } ?: return null
        return (latest.change as SidebarMark.Archive).on
    }

    /// The version the server last answered for a guest Archive of the key.
    fun archivedHere(key: String): String? =
        archiveVersions.lastOrNull { it.key == key }?.version

    /// Whether this entry is the echo of a write this device sent itself.
    fun isOwnEcho(entry: ChangeEntry): Boolean {
        // Op ids are made in lowercase, so the echo's id is lowercased before the lookup. recent
        // holds only the last 64 ids sent, so an echo of an older write is not recognised.
        val id = entry.refId?.lowercase() ?: return false
        return entry.stream == "directory" && entry.kind.startsWith("directory_") && id in recent
    }

    // -- gestures ------------------------------------------------------------

    fun act(asked: SidebarIntent): String? = act(asked, null)

    /** Queues a gesture and draws it immediately. Returns the op id, or null
     * when nothing was queued. */
    private fun act(ask: SidebarIntent, retryId: String?): String? {
        // The intent is mapped through localGroups, then its preconditions are checked before any
        // state changes.
        val asked = ask.mapping(localGroups)
        check(asked)
        val writes = asked.archiving
        if (writes != null) {
            // An archive of a key already queued either cancels it or is a repeat.
            val prior = queue.firstOrNull {
                it.undoes == null && it.intent.archiving?.first?.key == writes.first.key
            }
            if (prior != null) {
                val priorWrites = prior.intent.archiving
                if (priorWrites == null || priorWrites.second != writes.second) undo(prior.id)
                return null
            }
        } else if (apply(asked, shown, held(asked)) == shown) {
            return null
        }

        val (inverses, words, undoName) = describe(asked)
        val guestKey =
            (asked as? SidebarIntent.Archive)?.archive?.key?.takeIf { it.startsWith("guest:") }
        // A new attempt at a guest archive clears the issue recorded for its key.
        if (guestKey != null) guestIssues = guestIssues - guestKey
        // The id is a lowercase UUID string of 36 characters, as checkInvariant requires. enqueue
        // parses it back for an archive's mark.
        val op = Op(
            UUID.randomUUID().toString().lowercase(),
            asked, null, false, inverses, words, undoName, retryId,
        )
        enqueue(op)
        // A guest archive gets its undo notice only once it is answered, in answeredArchive.
        if (words != null && guestKey == null) notify(SidebarNotice.Undo(words, op.id))
        // The op is sent at once when nothing is in flight. Otherwise it waits behind the op ahead
        // of it.
        pump()
        val id = op.id
        // The op may already be in finished here, because pump refuses at once an op whose group
        // cannot be resolved.
        check(ContractKind.POSTCONDITION, queue.any { it.id == id } || finished.containsKey(id)) {
            "the move is queued"
        }
        return id
    }

    /** The move that puts a row back where it is: before the row after it. */
    private fun back(row: String, from: DirectorySectionKey, sameSection: Boolean): SidebarIntent.Move {
        // Example: drawn rows [a, b, c] with row b give Before(c). Row c, which is last, gives
        // End.
        val list = drawnRows(from)
        val at = list.indexOf(row)
        val neighbour = list.getOrNull(at + 1)?.takeIf { list.indexOf(row) >= 0 }
        val before = if (neighbour != null) DirectoryBefore.Before(neighbour) else DirectoryBefore.End
        // Pinned and a manual group keep the drawn order; anything else sorts.
        val inPlace = when (from) {
            DirectorySectionKey.Pinned -> true
            is DirectorySectionKey.Group -> sameSection || (shown.groups.firstOrNull { it.groupId == from.groupId }
                ?.let { it.sort == DirectorySort.MANUAL && row in it.positioned } ?: false)
            else -> sameSection
        }
        // A section that sorts takes the row back by sorting, so no spot and no row list are
        // named.
        val move = if (inPlace) {
            SidebarIntent.Move(row, from, before, list)
        } else {
            SidebarIntent.Move(row, from, DirectoryBefore.Sorted, null)
        }
        check(ContractKind.POSTCONDITION, move.row == row && move.to == from) { "the row, back to where it is" }
        return move
    }

    /** The inverses, the undo words and the undo name of an intent. */
    private fun describe(intent: SidebarIntent): Triple<List<SidebarIntent>, String?, String> =
        when (intent) {
            is SidebarIntent.Move -> {
                // The section and sort are read from shown before the move applies, so the
                // inverses describe the state being left.
                val from = sectionOf(intent.row, shown)
                val sort = sortOf(intent.to, shown)
                // A spot chosen in a non-manual section outside Pinned means the undo also queues
                // a Sort back to the section's current sort, after the move back.
                val sorting = intent.to != DirectorySectionKey.Pinned
                    && intent.before != DirectoryBefore.Sorted
                    && sort != DirectorySort.MANUAL
                val inverses = listOf(back(intent.row, from, from == intent.to)) +
                    listOfNotNull(if (sorting) SidebarIntent.Sort(intent.to, sort, null) else null)
                val title = name(intent.row)
                val to = intent.to
                if (to == DirectorySectionKey.Pinned) {
                    if (from == DirectorySectionKey.Pinned) {
                        Triple(inverses, "Moved $title", "Move")
                    } else {
                        Triple(inverses, "Pinned $title", "Pin")
                    }
                } else if (to is DirectorySectionKey.Group) {
                    if (from == to) {
                        val words = if (sorting) ChatSidebarWords.inYourOrder(groupName(to.groupId)) else "Moved $title"
                        Triple(inverses, words, "Move")
                    } else {
                        Triple(inverses, "Moved $title to " + groupName(to.groupId), "Move to Group")
                    }
                } else if (from == DirectorySectionKey.Pinned) {
                    Triple(inverses, "Unpinned $title", "Unpin")
                } else if (from is DirectorySectionKey.Group) {
                    Triple(inverses, "Took $title out of " + groupName(from.groupId), "Remove from Group")
                } else {
                    val words = if (sorting) ChatSidebarWords.inYourOrder(sectionName(to)) else "Moved $title"
                    Triple(inverses, words, "Move")
                }
            }
            is SidebarIntent.Sort -> {
                // The inverse names the section's current sort, read from shown, and no row order.
                val inverses = listOf(SidebarIntent.Sort(intent.section, sortOf(intent.section, shown), null))
                Triple(inverses, ChatSidebarWords.sorted(sectionName(intent.section), intent.sort), "Sort")
            }
            is SidebarIntent.Sections -> if (intent.orgs) {
                Triple(
                    listOf(SidebarIntent.Sections(!intent.apart, true)),
                    if (intent.apart) "Spaces are grouped by org" else "Spaces are back in one list",
                    "Group by Org",
                )
            } else {
                Triple(
                    listOf(SidebarIntent.Sections(!intent.apart)),
                    if (intent.apart) "Agents have their own section" else "Agents are back with People",
                    "Agents Section",
                )
            }
            is SidebarIntent.CreateGroup -> Triple(
                listOf(SidebarIntent.DeleteGroup(intent.group)),
                "Made " + intent.name,
                "New Group",
            )
            is SidebarIntent.RenameGroup -> Triple(
                listOf(SidebarIntent.RenameGroup(intent.group, groupName(intent.group))),
                "Renamed to " + intent.name,
                "Rename Group",
            )
            is SidebarIntent.MoveGroup -> {
                // neighbours gives the id after the group and the id before it. The inverse
                // therefore lands the group before its old successor, or after its old
                // predecessor.
                val (before, after) = neighbours(intent.group, shown.groups.map { it.groupId })
                Triple(
                    listOf(SidebarIntent.MoveGroup(intent.group, before, after)),
                    "Moved " + groupName(intent.group),
                    "Move Group",
                )
            }
            is SidebarIntent.DeleteGroup -> {
                // Undoing a delete re-makes the group where it was, with its
                // rows in the order drawn and then the rest.
                val group = shown.groups.firstOrNull { it.groupId == intent.group }
                // The remake gets a fresh local id from newGroupId. Its rows are those the group
                // draws, in drawn order, then the rows it holds that are not drawn. If the group
                // is not in shown, the undo has no inverse.
                val (before, after) = neighbours(intent.group, shown.groups.map { it.groupId })
                val rows = group?.let { held ->
                    val drawn = drawnRows(DirectorySectionKey.Group(held.groupId)).filter { it in held.rows }
                    drawn + held.rows.filter { it !in drawn }
                } ?: emptyList()
                val remake = group?.let {
                    SidebarIntent.CreateGroup(newGroupId(), it.name, rows, before, after, it.sort)
                }
                val words = deletedWords(groupName(intent.group), group?.rows?.size ?: 0)
                Triple(listOfNotNull(remake), words, "Delete Group")
            }
            is SidebarIntent.Archive -> Triple(
                listOf(SidebarIntent.Restore(intent.archive, null)),
                ChatSidebarWords.archived(intent.archive),
                "Archive",
            )
            is SidebarIntent.Restore -> Triple(
                listOf(SidebarIntent.Archive(intent.archive)),
                ChatSidebarWords.restored(intent.archive.name),
                "Restore",
            )
        }

    /** The rows a section draws, in the order drawn. */
    private fun drawnRows(section: DirectorySectionKey): List<String> {
        // Pinned is drawn as stored. Any other section comes from arranging the known rows against
        // shown, and a section missing from the arrangement draws nothing.
        if (section == DirectorySectionKey.Pinned) return shown.pinned
        return DirectoryArrange.arranged(rows(), shown)
            .firstOrNull { it.key == section }?.rows ?: emptyList()
    }

    /** A local group id's server id; null while the group is not made yet. */
    private fun resolve(id: String): String? = if (id.startsWith("local-")) localGroups[id] else id

    /** The section a write is sent with; null when its group is not made yet. */
    private fun resolved(section: DirectorySectionKey): DirectorySectionKey? {
        // A fixed list has no groupId and passes through as it is. A group passes only once
        // resolve finds its server id.
        val id = section.groupId ?: return section
        val landed = resolve(id)
        return if (landed != null) DirectorySectionKey.Group(landed) else null
    }

    /**
     * The rows that applying may place: every row the lists know, plus any the intent itself
     * shows.
     */
    private fun held(intent: SidebarIntent): Set<String> =
        rows().map { it.key }.toSet() + intent.shownRows

    /** Folds the queue over the confirmed layout. */
    private fun recompute() {
        // Every queued op, the one in flight included, is replayed in order on confirmed. This way
        // shown reflects each write until it is answered or dropped.
        var drawn = confirmed
        val known = rows().map { it.key }.toSet()
        for (op in queue) {
            val intent = op.intent.mapping(localGroups)
            drawn = apply(intent, drawn, known + intent.shownRows)
        }
        // onShown fires only when the drawn layout really changed.
        if (drawn == shown) return
        shown = drawn
        onShown(drawn)
    }

    /**
     * Matches the id as given or as resolved, so a local id still finds its group after it lands.
     * An unknown group falls back to name(id).
     */
    private fun groupName(id: String): String =
        shown.groups.firstOrNull { it.groupId == id || it.groupId == resolve(id) }?.name ?: name(id)

    private fun sectionName(section: DirectorySectionKey): String = when (section) {
        DirectorySectionKey.Pinned -> "Pinned"
        DirectorySectionKey.Spaces -> "Spaces"
        DirectorySectionKey.PeopleAndAgents -> "People & agents"
        DirectorySectionKey.People -> "People"
        DirectorySectionKey.Agents -> "Agents"
        is DirectorySectionKey.Group -> groupName(section.groupId)
    }

    /**
     * The remaining intents act on a group and are named through their subject.
     */
    private fun titleOf(intent: SidebarIntent): String = when (intent) {
        is SidebarIntent.Move -> name(intent.row)
        is SidebarIntent.Sort -> sectionName(intent.section)
        is SidebarIntent.Sections -> "Your sidebar"
        is SidebarIntent.Archive -> intent.archive.name
        is SidebarIntent.Restore -> intent.archive.name
        else -> groupName(intent.subject)
    }

    // -- marks ---------------------------------------------------------------

    /// Holds a Mute or Mark read over the reads until it is answered.
    fun mark(change: SidebarMark): UUID {
        // Archive marks are made only by enqueue, from an op, so that their id matches the op's
        // id.
        pre(change !is SidebarMark.Archive) { "Mute or Mark read; an Archive is an intent" }
        val id = UUID.randomUUID()
        // Marks are appended, so later ones override earlier ones in overlaid and heldArchive.
        overlay.value = overlay.value + Mark(id, change)
        checkInvariant()
        return id
    }

    /// The server answered a mark.
    fun marked(id: UUID) {
        // An unknown or removed id is ignored. The mark takes the next count, so a read lets it
        // expire early only if it started at that count or later.
        val mark = overlay.value.firstOrNull { it.id == id } ?: return
        marks += 1
        mark.answeredAt = marks
        mark.answeredTime = System.currentTimeMillis()
        checkInvariant()
    }

    /**
     * Removes the hold at once, answered or not.
     */
    fun unmark(id: UUID) {
        overlay.value = overlay.value.filter { it.id != id }
        checkInvariant()
    }

    fun retry() {
        val offer = retryOffer ?: return
        // The offer is cleared before acting, so an offer that is set while acting is kept.
        retryOffer = null
        act(offer.second)
        post(retryOffer?.second != offer.second || retryOffer == null) { "the offer is used" }
    }

    /// Forgets everything; writes still out are ignored when they answer.
    fun reset() {
        // generation is bumped first, so any send still out ignores its answer. serial and marks
        // move on, so reads started before the reset are never applied.
        generation++
        confirmed = DirectoryLayout()
        shown = DirectoryLayout()
        queue = emptyList()
        inFlight = null
        paused = false
        dirty = false
        owed = false
        localGroups = emptyMap()
        recent = emptyList()
        retryOffer = null
        guestIssues = emptyMap()
        overlay.value = emptyList()
        archiveVersions = emptyList()
        finished.clear()
        undone.clear()
        ownLatest.clear()
        serial += 1
        marks += 1
        checkInvariant()
    }

    // -- the queue -----------------------------------------------------------

    private fun enqueue(op: Op) {
        // Bumping the serial makes any read already in flight stale, since that read cannot
        // include this op.
        queue = queue + op
        serial += 1
        // An archive is held in the overlay until it is answered.
        val archiving = op.intent.archiving
        if (archiving != null) {
            // The archive's hold shares the op's id, so answeredArchive can stamp it and
            // releaseArchives can drop it with the op.
            overlay.value = overlay.value + Mark(
                UUID.fromString(op.id),
                SidebarMark.Archive(archiving.first.key, archiving.second, archiving.first.name),
            )
        }
        recompute()
        checkInvariant()
        // Repaints at once, so the hold shows without waiting for a read.
        if (archiving != null) onOverlay()
    }

    private fun pump() {
        // Only one write is out at a time, and a paused queue waits for its conflict re-read.
        if (paused || inFlight != null) return
        val op = queue.firstOrNull() ?: run {
            // An empty queue pays the owed read here, exactly once.
            if (owed) {
                owed = false
                readOwed()
            }
            return
        }
        // An op whose group never landed, or is gone, is refused as not found. That drops it with
        // the ops depending on it, and then pumps the next op.
        val sending = writeOf(op) ?: run {
            refused(op, ChiefError(ChiefError.Code.NOT_FOUND, "That group is no longer in your sidebar."))
            return
        }
        // inFlight is set before launching, so a pump in the meantime returns at once.
        inFlight = op.id
        // Sending also bumps the serial, so a read started before this write is never applied.
        serial += 1
        recent = (recent + op.id).takeLast(64)
        // If the invariant check throws and Boundary.fails accepts the failure, inFlight is
        // cleared so this op does not block the queue. The failure is then rethrown.
        try {
            checkInvariant()
        } catch (cause: Throwable) {
            if (Boundary.fails(cause)) {
                try {
                    if (inFlight == op.id) inFlight = null
                } catch (inner: Throwable) {
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            throw cause
        }
        val connection = generation
        scope.launch {
            // A send that throws must not leave the op in flight forever.
            try {
                // Only a ChiefError is caught inside sendOp. Anything else reaches here, and broke
                // unblocks the queue unless a reset came in between.
                sendOp(op, sending, connection)
            } catch (cause: Throwable) {
                if (generation == connection) broke(op)
                throw cause
            }
        }
    }

    /// The token a move is sent with; a repeat of an undo carries the version its own write got.
    private fun moveToken(op: Op, row: String, to: DirectorySectionKey): String {
        // For an undo op on a row this device wrote, the text before the token's first colon is
        // replaced by the row's ownLatest entry, or by "-" when that entry is null. Example: token
        // a:b with ownLatest x gives x:b.
        val token = DirectoryArrange.token(confirmed, row, to)
        if (op.undoes != null && ownLatest.containsKey(row)) {
            val own = (ownLatest[row] ?: "-") + ":" + token.substringAfter(':')
            check(ContractKind.POSTCONDITION, DirectoryLayout.isToken(own)) { "a token" }
            return own
        }
        return token
    }

    /// The version a write names for a row or group.
    private fun expectation(op: Op, id: String, repeats: Boolean = true): DirectoryExpected {
        // Sources in order: for an undo op with repeats, what this device's own answer gave. For a
        // placeable row, its confirmed version, or Unplaced. For a group, its confirmed version,
        // or Any when confirmed does not hold it.
        val key = resolve(id) ?: id
        if (repeats && op.undoes != null && ownLatest.containsKey(key)) {
            val version = ownLatest[key]
            return if (version != null) DirectoryExpected.Version(version) else DirectoryExpected.Unplaced
        }
        if (DirectoryRows.placeable(key)) {
            val version = confirmed.versions[key]
            return if (version != null) DirectoryExpected.Version(version) else DirectoryExpected.Unplaced
        }
        val version = confirmed.groups.firstOrNull { it.groupId == key }?.version
        return if (version != null) DirectoryExpected.Version(version) else DirectoryExpected.Any
    }

    /** The write an op is sent as; null when its group is no longer there. */
    private fun writeOf(op: Op): Sending? {
        val intent = op.intent
        // An archive write names the key only when the archive has no spaceId. The retry id, when
        // set, replaces the op's id.
        if (intent is SidebarIntent.Archive) {
            return Sending.Archive(
                SidebarArchiveWrite(
                    intent.archive.key.takeIf { intent.archive.spaceId == null },
                    intent.archive.spaceId,
                    true,
                    op.archiveRetryId ?: op.id,
                    null,
                ),
            )
        }
        if (intent is SidebarIntent.Restore) {
            // An undo of an Archive names the version that Archive was answered with.
            val undoes = op.undoes
            // An undo of an Archive looks up the version that Archive was answered with. A version
            // given in the Restore itself wins over it.
            val answered = if (undoes != null) {
                archiveVersions.lastOrNull { it.op == undoes }?.version
            } else {
                null
            }
            return Sending.Archive(
                SidebarArchiveWrite(
                    intent.archive.key.takeIf { intent.archive.spaceId == null },
                    intent.archive.spaceId,
                    false,
                    null,
                    intent.version ?: answered,
                ),
            )
        }
        // Only Rename, MoveGroup and DeleteGroup name an expected version. Move, Sort, Sections
        // and CreateGroup are sent with Any.
        var expected: DirectoryExpected = DirectoryExpected.Any
        // A row list is sent with a Move only when it names a spot, and with a Sort only for
        // MANUAL. A create's rows go as Unplaced for a remade group, and otherwise with each row's
        // expectation, without the undo repeat. Unresolved neighbours are sent as null.
        val change: SidebarWrite.Change = when (intent) {
            is SidebarIntent.Move -> {
                // A move into a group with no server id yet cannot be sent. writeOf returns null,
                // and pump refuses the op.
                val to = resolved(intent.to) ?: return null
                SidebarWrite.Change.Row(
                    intent.row,
                    to,
                    intent.before,
                    if (intent.before != DirectoryBefore.Sorted) intent.shown else null,
                    moveToken(op, intent.row, to),
                )
            }
            is SidebarIntent.Sort -> {
                val section = resolved(intent.section) ?: return null
                SidebarWrite.Change.Sort(
                    section,
                    intent.sort,
                    if (intent.sort == DirectorySort.MANUAL) intent.shown else null,
                )
            }
            is SidebarIntent.Sections -> SidebarWrite.Change.Sections(intent.apart, intent.orgs)
            is SidebarIntent.CreateGroup -> SidebarWrite.Change.Create(
                intent.name,
                intent.rows.map { row ->
                    DirectoryGroupRow(
                        row,
                        if (op.rowsUnplaced) DirectoryExpected.Unplaced else expectation(op, row, false),
                    )
                },
                intent.before?.let { resolve(it) },
                intent.after?.let { resolve(it) },
                intent.sort,
            )
            is SidebarIntent.RenameGroup -> {
                val group = resolve(intent.group) ?: return null
                val rename = SidebarWrite.Change.Rename(group, intent.name)
                expected = expectation(op, intent.group)
                rename
            }
            is SidebarIntent.MoveGroup -> {
                val group = resolve(intent.group) ?: return null
                val move = SidebarWrite.Change.Move(
                    group,
                    intent.before?.let { resolve(it) },
                    intent.after?.let { resolve(it) },
                )
                expected = expectation(op, intent.group)
                move
            }
            is SidebarIntent.DeleteGroup -> {
                val group = resolve(intent.group) ?: return null
                val delete = SidebarWrite.Change.Delete(group)
                expected = expectation(op, intent.group)
                delete
            }
            is SidebarIntent.Archive, is SidebarIntent.Restore -> return null
        }
        return Sending.Layout(SidebarWrite(op.id, change, expected))
    }

    /** Sends an op, retrying a transient failure once. */
    private suspend fun sendOp(op: Op, sending: Sending, connection: Int) {
        // The loop sends at most twice: one try, then one more after retryDelayMillis if the first
        // failure was transient.
        var retries = 0
        var failure: ChiefError
        while (true) {
            if (generation != connection) return
            failure = try {
                when (sending) {
                    is Sending.Layout -> {
                        val answer = send(sending.write)
                        // An answer that arrives after a reset is dropped.
                        if (generation == connection) answered(op, answer)
                    }
                    is Sending.Archive -> {
                        val answer = sendArchive(sending.write)
                        if (generation == connection) answeredArchive(op, answer)
                    }
                }
                return
            } catch (cause: ChiefError) {
                cause
            }
            if (generation != connection) return
            if (!isTransient(failure) || retries != 0) break
            retries++
            delay(retryDelayMillis)
        }
        // A conflict on a layout write re-reads and offers a retry. A conflict on an archive, and
        // every other failure, is refused, flagged as transient when it was.
        if (failure.code == ChiefError.Code.CONFLICT && !op.intent.isArchive) {
            conflicted(op)
        } else {
            refused(op, failure, isTransient(failure))
        }
    }

    /** A send that threw something other than a refusal: the op is refused, or
     * at least taken out of the queue, so nothing behind it hangs. */
    private fun broke(op: Op) {
        // The pause and any set-aside read are cleared, and a fresh read is owed.
        paused = false
        dirty = false
        owed = true
        // If the op is still in flight, it is refused as usual. Otherwise the queue is simply kept
        // moving.
        if (inFlight == op.id) {
            try {
                refused(op, ChiefError.wentWrong())
            } catch (cause: Throwable) {
                if (!Boundary.contains(cause)) throw cause
            }
        } else {
            try {
                pump()
            } catch (cause: Throwable) {
                if (!Boundary.contains(cause)) throw cause
            }
        }
        // If refused threw and left the op in flight, it is taken out here so the ops behind it
        // can go.
        if (inFlight != op.id) return
        inFlight = null
        queue = queue.filter { it.id != op.id }
        try {
            pump()
        } catch (cause: Throwable) {
            if (!Boundary.contains(cause)) throw cause
        }
    }

    private fun answered(op: Op, answer: LayoutAnswer) {
        pre(op.id == inFlight) { "the answer is the move in flight's" }
        // confirmed becomes the server's arrangement, limited to the rows keeps allows. finish
        // then recomputes shown on top of it.
        confirmed = answer.arrangement.keeping(keeps)
        val created = op.intent as? SidebarIntent.CreateGroup
        val groupId = answer.groupId
        // The create's local id is mapped to the server's id. Only the newest 64 pairs are kept,
        // in insertion order.
        if (created != null && groupId != null) {
            localGroups = (localGroups + (created.group to groupId)).entries.toList().takeLast(64)
                .associate { (key, id) -> key to id }
        }
        // A move records only placePart of the answer's version, under the row. A group change
        // records the whole version under the group's server id. Sort and Sections record nothing.
        when (val intent = op.intent) {
            is SidebarIntent.Move ->
                ownLatest[intent.row] = answer.version?.let { DirectoryLayout.placePart(it) }
            is SidebarIntent.Sort, is SidebarIntent.Sections -> {}
            else -> ownLatest[resolve(intent.subject) ?: intent.subject] = answer.version
        }
        finish(op, answered = true)
        post(queue.none { it.id == op.id }) { "the move left the queue" }
        pump()
    }

    /// An Archive or Restore answered: its mark is stamped and left to the next read.
    private fun answeredArchive(op: Op, answer: ArchiveAnswer) {
        pre(op.id == inFlight && op.intent.isArchive) { "the answer is the archive in flight's" }
        val writes = op.intent.archiving ?: return
        val (archive, on) = writes
        val archiveVersion = answer.archiveVersion
        // An answered Archive keeps its version for a later Restore of the same op. A Restore
        // forgets every version of that key and owes a read.
        if (on && archiveVersion != null) {
            archiveVersions = (archiveVersions + Answered(op.id, archive.key, archiveVersion)).takeLast(64)
        } else if (!on) {
            archiveVersions = archiveVersions.filter { it.key != archive.key }
            owed = true
        }
        // The hold is stamped with the new count and time, and overlaid then lets it go under its
        // usual rules.
        marks += 1
        overlay.value.firstOrNull { it.id.toString() == op.id }?.let {
            it.answeredAt = marks
            it.answeredTime = System.currentTimeMillis()
        }
        finish(op, answered = true)
        // A guest archive owes a read, repaints, and only now offers its undo, which act held
        // back. An undo op offers none.
        if (on && archive.key.startsWith("guest:")) {
            owed = true
            onOverlay()
            if (op.undoes == null && op.words != null) notify(SidebarNotice.Undo(op.words, op.id))
        }
        // Called for every answered archive or restore, guest or not.
        archiveAnswered(archive, on)
        post(queue.none { it.id == op.id }) { "the archive left the queue" }
        pump()
    }

    /// Another device changed what the op wrote: re-read, and offer it again.
    private suspend fun conflicted(op: Op) {
        val connection = generation
        // While paused, pump does nothing and take sets reads aside.
        paused = true
        // Not answered, so the op leaves with its dependents and its unanswered archive hold.
        finish(op, answered = false)
        val layout = reread()
        // A reset during the re-read ends the handling here.
        if (generation != connection) return
        // A null re-read keeps the old confirmed layout.
        if (layout != null) confirmed = layout
        paused = false
        // The re-read stands in for any read that was set aside or owed.
        dirty = false
        owed = false
        recompute()
        val title = titleOf(op.intent) + " changed on another device"
        retryOffer = title to op.intent
        notify(SidebarNotice.Retry(title))
        checkInvariant()
        pump()
    }

    /** A refused op is dropped, with everything that depends on it, and reported. */
    private fun refused(op: Op, cause: ChiefError, wasTransient: Boolean = false) {
        // Drops the op with its dependents and any unanswered archive hold, then reports as
        // follows.
        finish(op, answered = false)
        val archive = (op.intent as? SidebarIntent.Archive)?.archive
            ?.takeIf { it.key.startsWith("guest:") }
        if (archive != null) {
            // Needs-you is an archive_needs_attention reason, or a conflict with no reason whose
            // message says "needs you first".
            val needsYou = cause.reason == "archive_needs_attention"
                || (cause.code == ChiefError.Code.CONFLICT && cause.reason == null
                    && cause.message.contains("needs you first"))
            val issue = GuestArchiveIssue(
                if (wasTransient) {
                    "Couldn't archive"
                } else if (needsYou) {
                    "Needs your attention"
                } else {
                    cause.message
                },
                wasTransient,
                needsYou,
                cause.openUrl,
                archive,
                op.archiveRetryId ?: op.id,
            )
            // A guest archive is always recorded as an issue, even when the failure was transient.
            // Only the newest 64 keys are kept.
            guestIssues = (guestIssues + (archive.key to issue)).entries.toList().takeLast(64)
                .associate { (key, value) -> key to value }
            if (issue.needsYou) readOwed()
        } else if (wasTransient) {
            // Any other transient failure becomes a retry offer for the same intent.
            retryOffer = "Couldn't save" to op.intent
            notify(SidebarNotice.Retry("Couldn't save"))
        } else if (cause.code == ChiefError.Code.UNKNOWN_TOOL && !op.intent.isArchive) {
            retryOffer = "Chief's server can't arrange this yet" to op.intent
            notify(SidebarNotice.Retry("Chief's server can't arrange this yet"))
        } else {
            notify(SidebarNotice.Said(cause.message))
        }
        post(queue.none { it.id == op.id }) { "the move left the queue" }
        // The next op goes out, or an owed read is asked for if the queue is empty.
        pump()
    }

    private fun finish(op: Op, answered: Boolean) {
        // An answered op leaves by itself. A failed one takes its dependents and the unanswered
        // archive holds whose op is gone.
        if (inFlight == op.id) inFlight = null
        if (answered) {
            queue = queue.filter { it.id != op.id }
        } else {
            drop(op.id)
            releaseArchives()
        }
        finished[op.id] = op to answered
        // finished keeps the newest 64 ops in insertion order. undo of an older op finds nothing
        // and does nothing.
        while (finished.size > 64) finished.remove(finished.keys.first())
        // Bumped so that a read started before this outcome is never applied.
        serial += 1
        recompute()
        settle()
        checkInvariant()
    }

    /** Turns a read set aside into an owed one once nothing is queued or held. */
    private fun settle() {
        // A read set aside becomes owed only once nothing is queued or paused.
        if (dirty && queue.isEmpty() && !paused) {
            dirty = false
            owed = true
        }
        post(!(dirty && queue.isEmpty() && !paused)) { "a read set aside while something is queued, or owed" }
    }

    /** Drops an op from the queue, with the undos of it and the ops on groups
     * that only it would have made. */
    private fun drop(id: String) {
        // Repeats until nothing new is dropped. A dropped create whose group has not landed takes
        // that group with it. Any op undoing a dropped op, or naming a gone group, is dropped too.
        // Example: dropping create local-g also drops a later move into local-g and the undo of
        // that move.
        val dropped = mutableSetOf(id)
        val gone = mutableSetOf<String>()
        var grew = true
        while (grew) {
            grew = false
            for (candidate in queue) {
                val pending = candidate.intent as? SidebarIntent.CreateGroup
                if (pending != null && candidate.id in dropped
                    && pending.group !in localGroups && gone.add(pending.group)
                ) grew = true
            }
            for (candidate in queue) {
                if (candidate.id in dropped) continue
                val undoes = candidate.undoes
                val dies = (undoes != null && undoes in dropped)
                    || groupsIn(candidate.intent).any { it in gone }
                if (dies) {
                    dropped.add(candidate.id)
                    grew = true
                }
            }
        }
        queue = queue.filter { it.id !in dropped }
        post(queue.none { it.id in dropped }) { "none of them is queued" }
    }

    /** Lets go of the unanswered archive marks whose op is no longer queued. */
    private fun releaseArchives() {
        // An answered archive hold stays until overlaid expires it. Only unanswered holds whose op
        // has left the queue are let go.
        val live = queue.map { it.id }.toSet()
        val kept = overlay.value.filterNot {
            it.change is SidebarMark.Archive && it.answeredAt == null && it.id.toString() !in live
        }
        if (kept.size != overlay.value.size) {
            overlay.value = kept
            onOverlay()
        }
        post(overlay.value.none {
            it.change is SidebarMark.Archive
                && it.answeredAt == null
                && it.id.toString() !in live
        }) { "no unanswered hold without its op queued" }
    }

    // -- undo ----------------------------------------------------------------

    /** Undoes an op: a queued one is dropped, an answered one gets its inverses queued. */
    fun undo(operationId: String) {
        pre(operationId.isNotEmpty()) { "a move, by its id" }
        // An op can be undone only once, whether by dropping it or by queueing its inverses.
        if (operationId in undone) return
        val unsent = queue.firstOrNull { it.id == operationId }
        // A queued op that has not been sent is dropped with its dependents. No inverse is queued
        // or sent.
        if (unsent != null && operationId != inFlight) {
            undone.add(operationId)
            drop(unsent.id)
            releaseArchives()
            recompute()
            settle()
            checkInvariant()
            pump()
            return
        }
        // An op in flight, or one finished with an answer, gets its inverses queued. An op that
        // failed, or has been forgotten, has nothing to undo.
        val target = unsent ?: finished[operationId]
            ?.takeIf { (_, ok) -> ok }?.first
            ?: return
        // Nothing is marked undone when there are no inverses, as for a delete of a group that was
        // not in shown.
        if (target.inverses.isEmpty()) return
        undone.add(operationId)
        for (inverse in target.inverses) {
            // Each inverse points at the undone op through undoes. That lets moveToken and
            // expectation use this device's own versions, and lets drop remove the inverse if the
            // original is dropped.
            enqueue(Op(
                UUID.randomUUID().toString().lowercase(),
                inverse, operationId, target.intent is SidebarIntent.DeleteGroup,
                emptyList(), null, target.undoName,
            ))
        }
        pump()
    }

    // -- checks --------------------------------------------------------------

    private fun check(intent: SidebarIntent) {
        when (intent) {
            is SidebarIntent.Move -> {
                pre(DirectoryRows.placeable(intent.row)) { "a row, by its key" }
                // Pinned and any group accept every row. A fixed list must fit the row.
                pre(intent.to == DirectorySectionKey.Pinned || intent.to.groupId != null
                    || DirectoryArrange.fits(intent.to, intent.row)) { "a section the row can be in" }
                val key = intent.before.key
                // A before key is another row of the section, never the row itself.
                pre(key == null || (key != intent.row && DirectoryRows.archivable(key))) {
                    "another row of the section"
                }
                pre(intent.to == DirectorySectionKey.Pinned
                    || intent.before == DirectoryBefore.Sorted || intent.shown != null) {
                    "the section's rows with a spot outside Pinned"
                }
                val shown = intent.shown
                // A shown list holds at most 2000 rows, each once.
                pre(shown == null || (shown.size <= 2000 && shown.toSet().size == shown.size)) {
                    "the section's rows, each once"
                }
            }
            is SidebarIntent.Sort -> {
                pre(intent.section != DirectorySectionKey.Pinned) {
                    "a list or a group: Pinned keeps the person's own order"
                }
                val shown = intent.shown
                pre(shown == null || (shown.size <= 2000 && shown.toSet().size == shown.size)) {
                    "the section's rows, each once"
                }
            }
            is SidebarIntent.Sections -> {}
            is SidebarIntent.CreateGroup -> {
                // A new group always has a local- id and a valid name, and at most 500 distinct
                // placeable rows.
                pre(intent.group.startsWith("local-") && DirectoryRows.groupName(intent.name)) { "a new group, named" }
                pre(intent.rows.size <= 500 && intent.rows.toSet().size == intent.rows.size
                    && intent.rows.all { DirectoryRows.placeable(it) }) { "its rows, each once" }
            }
            is SidebarIntent.RenameGroup ->
                pre(intent.group.isNotEmpty() && DirectoryRows.groupName(intent.name)) { "a group, and its name" }
            is SidebarIntent.MoveGroup ->
                pre(intent.group.isNotEmpty() && intent.before != intent.group && intent.after != intent.group) {
                    "a group, and others beside it"
                }
            is SidebarIntent.DeleteGroup -> pre(intent.group.isNotEmpty()) { "a group" }
            is SidebarIntent.Archive -> {}
            is SidebarIntent.Restore -> {
                val version = intent.version
                // A Restore's version, when given, is 1 to 80 characters.
                pre(version == null || version.length in 1..80) { "the version a Restore names" }
            }
        }
    }

    private fun checkInvariant() {
        // The op in flight, if any, is always the queue's head.
        invariant(inFlight == null || queue.firstOrNull()?.id == inFlight) {
            "at most one move in flight, and it is the first"
        }
        val ids = queue.map { it.id }
        invariant(ids.toSet().size == ids.size && ids.all { it == it.lowercase() && it.length == 36 }) {
            "op ids unique and lowercase"
        }
        val placed = shown.pinned + shown.groups.flatMap { it.rows }
        invariant(placed.toSet().size == placed.size
            && shown.groups.map { it.groupId }.toSet().size == shown.groups.size) {
            "each row and group once in shown"
        }
        val creating = queue.mapNotNull { (it.intent as? SidebarIntent.CreateGroup)?.group }.toSet()
        // A local id may show in shown only while its create is queued.
        invariant(shown.groups.none { it.groupId.startsWith("local-") && it.groupId !in creating }) {
            "a group this device made shows by its own id only while its create is queued"
        }
        invariant(!dirty || queue.isNotEmpty() || paused) { "a read set aside only while something is queued" }
        invariant(recent.size <= 64 && finished.size <= 64) { "at most 64 recent ids" }
        invariant(overlay.value.size <= 200) { "the overlay is bounded" }
        // At most one original Archive or Restore per key is queued. act keeps this by cancelling
        // or ignoring a second one.
        val archiving = queue.mapNotNull { op ->
            if (op.undoes == null) op.intent.archiving?.first?.key else null
        }
        invariant(archiving.toSet().size == archiving.size) {
            "a row in at most one of pending-archive and pending-restore"
        }
        invariant(archiveVersions.size <= 64) { "at most 64 archive versions kept" }
        // Each original Archive or Restore has exactly one inverse.
        invariant(queue.all { it.undoes != null || !it.intent.isArchive || it.inverses.size == 1 }) {
            "an Archive or Restore undone by one Restore or Archive"
        }
    }

    companion object {
        fun deletedWords(name: String, count: Int): String {
            pre(name.isNotEmpty() && count >= 0) { "a group, named, and how many rows it held" }
            // Example: Work with count 1 gives "Deleted Work · 1 conversation went back". Count 0
            // gives just "Deleted Work".
            val words = "Deleted " + name + when (count) {
                0 -> ""
                1 -> " \u00b7 1 conversation went back"
                else -> " \u00b7 $count conversations went back"
            }
            check(ContractKind.POSTCONDITION, words.startsWith("Deleted $name")) { "the name first" }
            return words
        }

        fun newGroupId(): String {
            // local- plus 32 hex digits makes 38 characters, within the 40 the check allows.
            val id = "local-" + UUID.randomUUID().toString().lowercase().replace("-", "")
            check(ContractKind.POSTCONDITION, id.length <= 40) { "an id a group can have" }
            return id
        }

        /** The layout with an intent applied; unchanged when its group is not there. */
        fun apply(intent: SidebarIntent, layout: DirectoryLayout, held: Set<String>): DirectoryLayout {
            // A fixed list always counts as there. A group must be in the layout.
            fun holds(layout: DirectoryLayout, section: DirectorySectionKey): Boolean {
                val id = section.groupId ?: return true
                return layout.groups.any { it.groupId == id }
            }

            // The order with the id placed before `before`, else after `after`, else last.
            fun landed(id: String, order: List<String>, before: String?, after: String?): List<String> {
                // Example: order [a, b, c] and id d. Before c gives [a, b, d, c]. An unknown
                // before with after a gives [a, d, b, c]. Neither found puts d last.
                val rest = order.filter { it != id }.toMutableList()
                val beforeAt = if (before != null) rest.indexOf(before) else -1
                val afterAt = if (after != null) rest.indexOf(after) else -1
                if (beforeAt >= 0) {
                    rest.add(beforeAt, id)
                } else if (afterAt >= 0) {
                    rest.add(afterAt + 1, id)
                } else {
                    rest.add(id)
                }
                return rest
            }

            val applied = when (intent) {
                is SidebarIntent.Move -> {
                    // A move or sort into a group the layout lacks leaves the layout unchanged,
                    // which lets replays in recompute skip ops on deleted groups.
                    if (!holds(layout, intent.to)) return layout
                    DirectoryArrange.applying(
                        layout,
                        DirectoryLayoutChange.Move(intent.row, intent.to, intent.before, intent.shown),
                        held,
                    )
                }
                is SidebarIntent.Sort -> {
                    if (!holds(layout, intent.section)) return layout
                    DirectoryArrange.applying(
                        layout,
                        DirectoryLayoutChange.Sort(intent.section, intent.sort, intent.shown),
                        held,
                    )
                }
                is SidebarIntent.Sections -> DirectoryArrange.applying(
                    layout,
                    DirectoryLayoutChange.Sections(intent.apart, intent.orgs),
                    held,
                )
                is SidebarIntent.CreateGroup -> {
                    // An existing id makes this a no-op, so a replay never makes the group twice.
                    // The new group takes its rows out of Pinned and every other group.
                    if (layout.groups.any { it.groupId == intent.group }) return layout
                    val made = DirectoryGroup(
                        groupId = intent.group,
                        name = intent.name,
                        rows = intent.rows,
                        sort = intent.sort ?: DirectorySort.RECENT,
                        positioned = if (intent.sort == DirectorySort.MANUAL) intent.rows else emptyList(),
                    )
                    val groups = layout.groups.map { group ->
                        group.holding(group.rows.filter { it !in intent.rows })
                    } + made
                    val order = landed(intent.group, layout.groups.map { it.groupId }, intent.before, intent.after)
                    val pinned = layout.pinned.filter { it !in intent.rows }
                    layout.copy(
                        pinned = pinned,
                        groups = order.mapNotNull { id -> groups.firstOrNull { it.groupId == id } },
                    )
                }
                is SidebarIntent.RenameGroup -> layout.copy(
                    groups = layout.groups.map {
                        // Renaming a group that is not there changes nothing.
                        if (it.groupId == intent.group) it.copy(name = intent.name) else it
                    },
                )
                is SidebarIntent.MoveGroup -> {
                    if (layout.groups.none { it.groupId == intent.group }) return layout
                    val order = landed(intent.group, layout.groups.map { it.groupId }, intent.before, intent.after)
                    layout.copy(groups = order.mapNotNull { id -> layout.groups.firstOrNull { it.groupId == id } })
                }
                is SidebarIntent.DeleteGroup -> layout.copy(
                    groups = layout.groups.filter { it.groupId != intent.group },
                )
                is SidebarIntent.Archive, is SidebarIntent.Restore -> layout
            }
            // Checks the result against lands before returning it.
            post(lands(intent, layout, applied)) {
                "the moved row or group where the intent puts it, every other row where it was"
            }
            return applied
        }

        /** Whether an applied intent put its row or group where it asked, and left every other row. */
        private fun lands(intent: SidebarIntent, layout: DirectoryLayout, applied: DirectoryLayout): Boolean =
            when (intent) {
                is SidebarIntent.Move -> {
                    // A Move lands in Pinned, or in its group (a missing group counts as landed),
                    // or, for a fixed list, by leaving the placed rows.
                    val there = when (val to = intent.to) {
                        DirectorySectionKey.Pinned -> intent.row in applied.pinned
                        is DirectorySectionKey.Group ->
                            applied.groups.firstOrNull { it.groupId == to.groupId }?.rows?.contains(intent.row) ?: true
                        else -> intent.row !in applied.placed
                    }
                    // Every placed row other than the moved one is unchanged.
                    there && (applied.placed - intent.row) == (layout.placed - intent.row)
                }
                is SidebarIntent.Sort, is SidebarIntent.Sections ->
                    applied.placed == layout.placed
                        && applied.groups.map { it.groupId } == layout.groups.map { it.groupId }
                is SidebarIntent.CreateGroup ->
                    applied.groups.any { it.groupId == intent.group }
                        && applied.placed == layout.placed + intent.rows
                is SidebarIntent.RenameGroup ->
                    applied.placed == layout.placed
                        && (applied.groups.firstOrNull { it.groupId == intent.group }
                            ?.let { it.name == intent.name } ?: true)
                is SidebarIntent.MoveGroup ->
                    applied.placed == layout.placed
                        && applied.groups.map { it.groupId }.toSet() == layout.groups.map { it.groupId }.toSet()
                is SidebarIntent.DeleteGroup -> {
                    val rows = layout.groups.firstOrNull { it.groupId == intent.group }?.rows?.toSet() ?: emptySet()
                    // The deleted group's rows leave the placed rows with it.
                    applied.groups.none { it.groupId == intent.group } && applied.placed == layout.placed - rows
                }
                is SidebarIntent.Archive, is SidebarIntent.Restore -> applied == layout
            }

        internal fun sortOf(section: DirectorySectionKey, layout: DirectoryLayout): DirectorySort = when {
            // Pinned, and any group or list that is not found, count as RECENT.
            section == DirectorySectionKey.Pinned -> DirectorySort.RECENT
            section is DirectorySectionKey.Group ->
                layout.groups.firstOrNull { it.groupId == section.groupId }?.sort ?: DirectorySort.RECENT
            else -> layout.lists.firstOrNull { it.list == section }?.sort ?: DirectorySort.RECENT
        }

        /**
         * A transient error, or one that could not be read, gets the single retry.
         */
        internal fun isTransient(error: ChiefError): Boolean =
            error.isTransient || error.code == ChiefError.Code.UNREADABLE

        /**
         * Pinned first, then the group holding the key, then homeOf, and finally PeopleAndAgents.
         */
        internal fun sectionOf(key: String, layout: DirectoryLayout): DirectorySectionKey =
            if (key in layout.pinned) {
                DirectorySectionKey.Pinned
            } else {
                layout.groupOf(key)?.let { DirectorySectionKey.Group(it.groupId) }
                    ?: DirectoryArrange.homeOf(key, layout.agentsApart)
                    ?: DirectorySectionKey.PeopleAndAgents
            }

        /** The ids after and before a key in an order. */
        internal fun neighbours(key: String, order: List<String>): Pair<String?, String?> {
            // Example: [a, b, c] and b give (c, a), the successor first. A key not in the order
            // gives (null, null).
            val at = order.indexOf(key)
            if (at < 0) return null to null
            val pair = order.getOrNull(at + 1) to order.getOrNull(at - 1)
            post(pair.first != key && pair.second != key) { "neighbours are other rows" }
            return pair
        }

        /**
         * The groups an intent depends on. drop uses these to find ops on a group that will never
         * be made.
         */
        internal fun groupsIn(intent: SidebarIntent): Set<String> = when (intent) {
            is SidebarIntent.Move -> setOfNotNull(intent.to.groupId)
            is SidebarIntent.Sort -> setOfNotNull(intent.section.groupId)
            is SidebarIntent.Sections -> emptySet()
            is SidebarIntent.CreateGroup -> setOf(intent.group)
            is SidebarIntent.MoveGroup -> setOf(intent.group)
            is SidebarIntent.RenameGroup -> setOf(intent.group)
            is SidebarIntent.DeleteGroup -> setOf(intent.group)
            is SidebarIntent.Archive, is SidebarIntent.Restore -> emptySet()
        }
    }
}
