/*
 * Shows the synced folders Chief knows for one computer, or for none, and lets the user make a
 * copy the home or undo a recorded move or merge. SyncedFoldersSection holds all the screen state.
 * It reads sources through api.agentsPlace.sources, keeps them with the read's gap messages and
 * any failure, and draws one SourceBlock per source; each SourceBlock draws CopyRow and GoneRow
 * lines. The buttons in those rows call back into the section's act, which runs one write at a
 * time, shows the result as a dismissable notice, then reads the list again. SyncedFoldersPage
 * puts the section on the Folders page with no device and no kind filter.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.LocalSource
import ai.selrira.chief.client.places.SourceCopy
import ai.selrira.chief.client.places.SourceGone
import ai.selrira.chief.client.places.SourceMerge
import ai.selrira.chief.client.places.SourceMove
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.sources
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceGlyph
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlacePage
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Chief's Synced Folders section: each local source with its copies, the copies that are gone, and the latest
 * recorded move and merge. The actions are making a copy the home and undoing a move or a merge. */
@Composable
fun SyncedFoldersSection(
    deviceId: String? = null,
    kind: String? = null,
    api: ChiefApi,
    loading: @Composable () -> Unit = { AgentsReading("Reading your synced folders…") },
    empty: @Composable () -> Unit = {
        AgentsCard {
            ChiefText("No synced folders here", ChiefType.uiStrong, Chief.colors.text)
            ChiefText(
                "Copies that stay in sync on this computer will show up here for you to manage.",
                ChiefType.small,
                Chief.colors.textSecondary,
            )
        }
    },
) {
    // Null means no particular computer; an empty device id is a caller mistake.
    pre(deviceId == null || deviceId.isNotEmpty()) { "a computer by its device, or none" }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // A null list means no read has succeeded yet; together with failure it decides which of three
    // states the column draws. Every state here is remembered per deviceId, so switching computer
    // drops the old list, gaps, notice and busy mark, and the LaunchedEffect below reads again.
    var sources by remember(deviceId) { mutableStateOf<List<LocalSource>?>(null) }
    // Held as a plain MutableState and used through .value; it holds the second half of a
    // successful read, and each entry is drawn as a warning note.
    val gaps = remember(deviceId) { mutableStateOf(emptyList<String>()) }
    var failure by remember(deviceId) { mutableStateOf<ChiefError?>(null) }
    var notice by remember(deviceId) { mutableStateOf<AgentsNotice?>(null) }
    // Set while a write runs. SourceBlock only learns whether it is non-null, so one running write
    // disables every action button in the section.
    var busyKey by remember(deviceId) { mutableStateOf<String?>(null) }

    // One read of sources for deviceId. A Got replaces sources and gaps and clears failure. A
    // Failed sets failure but keeps any earlier list, so a failed re-read keeps the old list on
    // screen and shows no error.
    suspend fun load() {
        // Captured before the call so the handlers below can check whether this coroutine is still
        // active before they record a failure.
        val context = coroutineContext
        val read = try {
            placeAttempt { api.agentsPlace.sources(deviceId) }
        } catch (e: Throwable) {
            try {
                if (Boundary.fails(e)) {
                    try {
                        if (context.isActive) {
                            failure = ChiefError.wentWrong()
                        }
                    } catch (inner: Throwable) {
                        // If the state write itself throws, that throwable is dropped only when
                        // Boundary.contains accepts it; otherwise it escapes in place of the
                        // original.
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                // The rethrow is inside this try, so a CancellationException passes through the
                // catch below, and both checks can run for it before it leaves.
                throw e
            } catch (cancelled: CancellationException) {
                if (context.isActive) {
                    try {
                        failure = ChiefError.wentWrong()
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                // A cancellation arriving while the coroutine is no longer active is passed on
                // without recording anything.
                throw cancelled
            }
        }
        when (read) {
            is PlaceRead.Got -> {
                sources = read.got.first
                gaps.value = read.got.second
                failure = null
            }
            is PlaceRead.Failed -> failure = read.error
        }
    }

    // Runs the first read, and runs it again whenever deviceId changes.
    LaunchedEffect(deviceId) { load() }

    /** Runs one write: at most one at a time on this screen, a notice on the way out, and a re-read after. */
    fun act(target: String?, work: suspend (String) -> String) {
        // A tap while another write is running returns here, before a key is made or the current
        // notice is cleared.
        if (busyKey != null) return
        busyKey = target
        notice = null
        // A fresh key for each accepted call: "app:" followed by a lowercase random UUID. It is
        // the only argument work receives, and a retry by tapping again gets a new one.
        val key = "app:" + UUID.randomUUID().toString().lowercase(Locale.ROOT)
        // Launched in the scope remembered by this section, so it ends if the section leaves
        // composition.
        scope.launch {
            try {
                val context = coroutineContext
                val done = try {
                    // The string work returns becomes the text of the success notice.
                    placeAttempt { work(key) }
                } catch (e: Throwable) {
                    try {
                        if (Boundary.fails(e)) {
                            try {
                                if (context.isActive) {
                                    // The cut-off notice is set under the same conditions that set
                                    // failure in load.
                                    notice = cutOffNotice()
                                }
                            } catch (inner: Throwable) {
                                if (!Boundary.contains(inner)) throw inner
                            }
                        }
                        throw e
                    } catch (cancelled: CancellationException) {
                        if (context.isActive) {
                            try {
                                notice = cutOffNotice()
                            } catch (inner: Throwable) {
                                if (!Boundary.contains(inner)) throw inner
                            }
                        }
                        throw cancelled
                    }
                }
                when (done) {
                    is PlaceRead.Got -> {
                        notice = AgentsNotice(done.got, ok = true)
                    }
                    is PlaceRead.Failed -> {
                        // A failed write's notice carries the error's message and its optional
                        // openUrl.
                        notice = AgentsNotice(done.error.message, ok = false, openUrl = done.error.openUrl)
                    }
                }
            } finally {
                // Cleared in finally, so the buttons come back even when the write throws, and
                // before the re-read below starts.
                busyKey = null
            }
            // The re-read runs only when the block above ends without throwing; an exception
            // escaping it skips load.
            load()
        }
    }

    // Draws the current notice, if any, with Dismiss clearing it. It is used in both the empty
    // branch and the list branch, so a write's result still shows when the re-read comes back
    // empty.
    val notes: @Composable () -> Unit = {
        val current = notice
        if (current != null) {
            Box(Modifier.padding(bottom = Tokens.Space.s2)) {
                AgentsNote(
                    tone = if (current.ok) AgentsNoteTone.OK else AgentsNoteTone.BAD,
                    icon = PlaceIcon.of(if (current.ok) ChiefIcon.CHECK else ChiefIcon.ALERT),
                    text = current.words,
                    actionTitle = "Dismiss",
                    action = { notice = null },
                )
            }
        }
    }

    Column(Modifier.fillMaxWidth()) {
        val all = sources
        val failed = failure

        // Check order: no list and no failure means the first read is pending; no list but a
        // failure means the retry note; anything else draws the list.
        if (all == null && failed == null) {
            loading()
            return@Column
        }
        if (all == null) {
            // The group label appears only when a computer is given, both here and above the list.
            if (deviceId != null) {
                AgentsGroupLabel("Synced folders")
            }
            AgentsNote(
                tone = AgentsNoteTone.BAD,
                icon = PlaceIcon.of(ChiefIcon.ALERT),
                text = "Chief couldn't read your synced folders just now. Try again in a moment.",
                actionTitle = "Try again",
                action = { scope.launch { load() } },
            )
            return@Column
        }

        // An exact match on kind. With kind "x", only sources whose kind equals "x" stay; a null
        // kind keeps them all.
        val visible =
            if (kind == null) {
                all
            } else {
                all.filter {
                    it.kind == kind
                }
            }

        // The empty slot shows only when there is neither a visible source nor a gap message. If
        // the kind filter drops all three of three sources and gaps is empty, empty() draws; one
        // gap message instead gives the label and its warning.
        if (visible.isEmpty() && gaps.value.isEmpty()) {
            notes()
            empty()
            return@Column
        }

        if (deviceId != null) {
            AgentsGroupLabel("Synced folders")
        }
        // Gap messages come before the notice, one warning note each.
        for (what in gaps.value) {
            Box(Modifier.padding(bottom = Tokens.Space.s2)) {
                AgentsNote(tone = AgentsNoteTone.WARN, icon = PlaceIcon.of(ChiefIcon.ALERT), text = what)
            }
        }
        notes()

        // The closing explanation appears only when at least one source passes the filter.
        if (visible.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
                for (source in visible) {
                    // Each action passes its own id as the busy target: the copy's
                    // connectorInstanceId, the move's id or the merge's id.
                    SourceBlock(
                        source = source,
                        thisDeviceId = deviceId,
                        busy = busyKey != null,
                        onCopy = { copy ->
                            act(copy.connectorInstanceId) { key -> makeHomeForSource(api, source, copy, key) }
                        },
                        onUndoMove = { move ->
                            act(move.id) { key -> undoHomeMoveForSource(api, source, move, key) }
                        },
                        onUndoMerge = { merge ->
                            act(merge.id) { key -> undoMergeForSource(api, merge, key) }
                        },
                    )
                }
            }
            ChiefText(
                text =
                    "Notes Chief writes go to each folder's home, and only the home sends " +
                        "it into memory; the other copies only read. If a copy falls behind, " +
                        "Chief tells you once how to catch it up. It never mixes the notes of two copies.",
                style = ChiefType.small,
                color = colors.textMuted,
                modifier = Modifier.padding(top = Tokens.Space.s2),
            )
        }
    }
}

/** The page the Folders place opens. */
@Composable
fun SyncedFoldersPage(api: ChiefApi) {
    PlacePage(place = Place.FOLDERS) {
        ManageColumn {
            SyncedFoldersSection(api = api)
        }
    }
}

/** One source: name, what it is, and its condition, then each copy with its action, the copies that are gone, and
 * the latest move and merge with their undos. */
@Composable
fun SourceBlock(
    source: LocalSource,
    thisDeviceId: String?,
    busy: Boolean,
    onCopy: (SourceCopy) -> Unit,
    onUndoMove: (SourceMove) -> Unit,
    onUndoMerge: (SourceMerge) -> Unit,
) {
    val colors = Chief.colors

    // The card is clipped to large rounded corners, so the dividers and rows inside never draw
    // past its edge.
    Column(
        Modifier.fillMaxWidth()
            .chiefCard(colors)
            .clip(RoundedCornerShape(Tokens.Radius.lg)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                ChiefText(
                    text = source.name,
                    style = ChiefType.compact,
                    color = colors.text,
                )
                ChiefText(
                    text = "${source.what} · ${source.line}",
                    style = ChiefType.small,
                    color = colors.textSecondary,
                )
            }
            // The status pill sits at the top right, beside the name and its description line.
            StatusPill(source.status)
        }
        // A hairline divider comes before every copy, gone copy, move and merge row, so each row
        // is separated from the header and from the row before it.
        for (copy in source.copies) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(Tokens.Border.hairline)
                    .background(colors.line),
            )
            CopyRow(
                copy = copy,
                thisDeviceId = thisDeviceId,
                busy = busy,
                onClick = { onCopy(copy) },
            )
        }
        // The copies that no longer exist.
        for (old in source.gone) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(Tokens.Border.hairline)
                    .background(colors.line),
            )
            // Gone copies only report what happened to them; they have no action.
            GoneRow(gone = old, thisDeviceId = thisDeviceId)
        }
        // Only the first recorded move and the first recorded merge show, each with its undo.
        source.moves.firstOrNull()?.let { move ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(Tokens.Border.hairline)
                    .background(colors.line),
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChiefText(
                    text = move.words,
                    style = ChiefType.small,
                    color = colors.textSecondary,
                    modifier = Modifier.weight(1f),
                )
                // The undo button appears only for an undoable move, and it is disabled while any
                // write on the screen runs.
                if (move.undoable) {
                    ChiefButton(
                        onClick = { onUndoMove(move) },
                        kind = ButtonKind.QUIET,
                        compact = true,
                        enabled = !busy,
                    ) {
                        ChiefText(text = "Undo move", style = ChiefType.compact, color = Chief.colors.text)
                    }
                }
            }
        }
        source.merges.firstOrNull()?.let { merge ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(Tokens.Border.hairline)
                    .background(colors.line),
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChiefText(
                    text = merge.words,
                    style = ChiefType.small,
                    color = colors.textSecondary,
                    modifier = Modifier.weight(1f),
                )
                // The same rule holds for the merge: no button unless it is undoable, and disabled
                // while busy.
                if (merge.undoable) {
                    ChiefButton(
                        onClick = { onUndoMerge(merge) },
                        kind = ButtonKind.QUIET,
                        compact = true,
                        enabled = !busy,
                    ) {
                        ChiefText(text = "Undo merge", style = ChiefType.compact, color = Chief.colors.text)
                    }
                }
            }
        }
    }
}

/** One copy row: which computer it is on, what Chief saw of it, and a button to make it the home. */
@Composable fun CopyRow(copy: SourceCopy, thisDeviceId: String?, busy: Boolean, onClick: () -> Unit) {
    val colors = Chief.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlaceGlyph(PlaceIcon.of(ChiefIcon.LAPTOP))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The machine label is built by SyncedFoldersWords.machine from the copy and this
            // computer's device id.
            ChiefText(
                text = SyncedFoldersWords.machine(copy, thisDeviceId),
                style = ChiefType.compact,
                color = colors.text,
            )
            ChiefText(
                text = copy.words,
                style = ChiefType.small,
                color = if (copy.tone == "warn") colors.warning else colors.textSecondary,
            )
            // The fix line is drawn only when the copy has one.
            copy.fix?.let { what ->
                ChiefText(
                    text = what,
                    style = ChiefType.small,
                    color = colors.textSecondary,
                )
            }
        }
        // The home copy gets no button; every other copy offers to become the home, disabled while
        // a write runs.
        if (!copy.isHome) {
            ChiefButton(
                onClick = onClick,
                kind = ButtonKind.SECONDARY,
                compact = true,
                enabled = !busy,
            ) {
                ChiefText(text = "Make this the home", style = ChiefType.compact, color = Chief.colors.text)
            }
        }
    }
}

/** A copy that is gone: which computer it was on, and what became of it. */
@Composable fun GoneRow(gone: SourceGone, thisDeviceId: String?) {
    val colors = Chief.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlaceGlyph(PlaceIcon.of(ChiefIcon.LAPTOP))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // With no thisDeviceId nothing is compared and the plain machine name shows; on a
            // match, " (this computer)" is added to it.
            val machine = thisDeviceId?.let {
                // Device ids are compared without regard to case; "AB12" matches "ab12" and "AB12".
                if (gone.deviceId.equals(it, ignoreCase = true)) {
                    "${gone.machine} (this computer)"
                } else {
                    gone.machine
                }
            } ?: gone.machine
            ChiefText(
                text = machine,
                style = ChiefType.compact,
                color = colors.text,
            )
            ChiefText(
                text = gone.words,
                style = ChiefType.small,
                color = colors.textSecondary,
            )
        }
    }
}
