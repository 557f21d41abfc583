/*
 * Renders one agent run inside a chat thread as a card, reading the run's detail through
 * agentsPlace.showRun and showing a placeholder until that read succeeds or finds nothing. The
 * effect reads the run again whenever the reads counter changes. The stop and board-move helpers
 * share the acting flag as a single in-flight guard, write their outcome into notice and bump
 * reads in a finally block, so every move ends with a fresh read. All per-run state is remembered
 * against entry.cycleId, so switching to another run resets it. Board actions reach the card
 * through WorkRowActions and an optional menu sheet.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentRunDetail
import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.SpaceBoardApi
import ai.selrira.chief.client.places.ThreadRunEntry
import ai.selrira.chief.client.places.LogForm
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.showRun
import ai.selrira.chief.contract.failed
import ai.selrira.chief.contract.keepGoing
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.collaboration.LocalOpenWorkBoard
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.places.spaces.CommentSheet
import ai.selrira.chief.places.spaces.WorkRowActions
import ai.selrira.chief.places.spaces.boardMoveHref
import ai.selrira.chief.places.spaces.workMenu
import ai.selrira.chief.shell.BoardScope
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.RowMenuSheet
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import android.content.ActivityNotFoundException
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * A run placed in its thread. The card shows the run's identity at once and fills in its state, log, facts and
 * board actions once the run's detail has been read.
 */
@Composable
fun ChatRunEntryMessage(
    entry: ThreadRunEntry,
    api: ChiefApi?,
    openLink: (String) -> Unit,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val openWorkBoard = LocalOpenWorkBoard.current
    // The read starts over for every run — it is not carried across a different one.
    var detail by remember(entry.cycleId) { mutableStateOf<AgentRunDetail?>(null) }
    // Only set when a read returns nothing before any detail has arrived; once true, the effect
    // returns early and the run is not read again.
    var gone by remember(entry.cycleId) { mutableStateOf(false) }
    // Bumped after every move, so the run is read again.
    var reads by remember(entry.cycleId) { mutableIntStateOf(0) }
    // The move's in-flight guard and last message.
    var acting by remember(entry.cycleId) { mutableStateOf(false) }
    var notice by remember(entry.cycleId) { mutableStateOf<String?>(null) }
    var menuOpen by remember(entry.cycleId) { mutableStateOf(false) }
    var commentOn by remember(entry.cycleId) { mutableStateOf<BoardItem?>(null) }
    // The stop key is minted once per run and reused by every stop request.
    val stopKey = remember(entry.cycleId) { "app:stop:${entry.cycleId}:${UUID.randomUUID()}" }
    // Shared target for the log view's link, the reply button and the placeholder's open button.
    val runPage = "chief://agents/runs/${entry.cycleId}"
    // Normalises the slug so a leading at-sign is never doubled, e.g. " @@bot " trims to "@@bot",
    // loses its at-signs to "bot", and becomes "@bot".
    val handle = "@${entry.slug.trim().trimStart('@').trim()}"

    fun stop() {
        val client = api ?: return
        // Setting acting before launching means a second tap that arrives before the coroutine
        // starts is ignored.
        if (acting) return
        acting = true
        scope.launch {
            // Starts as the generic failure text, so if the try body throws, the finally block
            // still leaves a message rather than a stale one.
            var said: String? = ChiefError.wentWrong().message
            try {
                // On success the failure is null, which clears any earlier notice.
                said = placeAttempt { stopThreadRun(client, entry, stopKey) }.failure?.message
            } finally {
                notice = said
                acting = false
                // Bumped even after a failure, so the effect re-reads and the card shows the run's
                // real state.
                reads += 1
            }
        }
    }

    // Runs a move on the run's board space, then shows its message and reads the run again.
    fun act(action: suspend (SpaceBoardApi, String) -> String) {
        // Needs a read detail with a board item; the item's spaceId is captured now and passed to
        // the move.
        val held = detail?.boardItem ?: return
        val client = api ?: return
        if (acting) return
        acting = true
        scope.launch {
            var said: String? = ChiefError.wentWrong().message
            try {
                said =
                    try {
                        action(client.spaces.board, held.spaceId)
                    } catch (e: ChiefError) {
                        e.message
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        failed(e)
                    }
            } finally {
                notice = said
                acting = false
                reads += 1
            }
        }
    }

    // Opens the board move on the web through a page handoff.
    fun moveOnWeb(space: String, item: BoardItem) {
        // Unlike the other moves, this one neither checks nor sets acting and does not bump reads;
        // a successful open clears notice.
        val client = api ?: return
        scope.launch {
            notice =
                try {
                    // The handoff link is fetched first; a ChiefError from it, or a failure to
                    // open the URI, is mapped to a message in notice.
                    uriHandler.openUri(client.spaces.pageHandoff(boardMoveHref(space, item.id)))
                    null
                } catch (e: ChiefError) {
                    e.message
                } catch (e: ActivityNotFoundException) {
                    "No browser is available to open Chief."
                } catch (e: IllegalArgumentException) {
                    "Chief\u2019s link could not be opened."
                }
        }
    }

    // Restarts whenever the run, the client or the reads counter changes, so each bump from a move
    // triggers exactly one new read.
    LaunchedEffect(entry.cycleId, api, reads) {
        val client = api ?: return@LaunchedEffect
        if (gone) return@LaunchedEffect
        keepGoing {
            val read = placeAttempt { client.agentsPlace.showRun(entry.cycleId) }
            val found = read.value
            // A failed re-read keeps the detail already shown; only a run that was never read is
            // marked as gone.
            if (found != null) {
                detail = found
            } else if (detail == null) {
                gone = true
            }
        }
    }

    val shown = detail
    // Prefers the machine reported by the read run and falls back to the one carried on the entry.
    val machine = shown?.run?.machine ?: entry.machine
    val headline = RunEntryWords.headline(entry.slug, machine)
    val log = shown?.let { RunEntryWords.log(it) }
    // Before the detail is read, the pill is just the sequence number, e.g. "Run #3" in the plain
    // tone.
    val (pill, tone) =
        if (shown != null && log != null) {
            RunEntryWords.pill(shown.run, log)
        } else {
            "Run #${entry.seq}" to PillTone.PLAIN
        }
    val running = shown?.run?.isOpen == true
    val boardItem = shown?.boardItem
    // Ignores the item it receives and opens either the personal board or the board of the run's
    // space.
    val openBoard: (BoardItem) -> Unit = {
        if (boardItem != null) {
            openWorkBoard(if (boardItem.personal) BoardScope.Yours else BoardScope.Space(boardItem.spaceId))
        }
    }
    val actions =
        if (boardItem == null) {
            null
        } else {
            // The arguments are positional, so their order must match WorkRowActions; for a
            // personal item the slot after takeBack receives null instead of openBoard.
            WorkRowActions(
                boardItem.personal,
                acting,
                openBoard,
                { commentOn = it },
                { item -> act { board, space -> board.claim(space, item.id).words ?: "Taken." } },
                { item -> act { board, space -> board.chiefTake(space, item.id).words ?: "Your Chief took it." } },
                { item -> act { board, space -> board.release(space, item.id); "Given back." } },
                { item -> act { board, space -> board.takeBack(space, item.id).words ?: "Taken back." } },
                if (boardItem.personal) null else openBoard,
                { item -> act { board, space -> board.reopen(space, item.id); "Back on the board." } },
                { run -> act { board, _ -> stopBoardRun(board, run) ?: "Stopping." } },
                { item -> moveOnWeb(boardItem.spaceId, item) },
            )
        }
    // The menu is only offered with one to seven entries.
    val menu =
        if (boardItem != null && actions != null) {
            // Outside one to seven entries, menu is null, which hides the More button and the
            // sheet.
            workMenu(boardItem.item, actions).takeIf { it.size in 1..7 }
        } else {
            null
        }
    val seq = entry.seq
    // Builds the spoken label, e.g. seq 3 by @bot still reading gives "Run #3 of @bot", and the
    // same run unreadable gives "Run #3 of @bot, can't be read".
    val lineState = if (shown != null) ", $pill" else if (gone) ", can't be read" else ""
    val lineDescription = "Run #$seq of $handle$lineState"

    Column(
        Modifier
            .fillMaxWidth()
            .chiefCard(colors)
            .semantics { contentDescription = lineDescription },
    ) {
        // The full card needs both the detail and its log; otherwise the placeholder card is
        // drawn.
        if (shown != null && log != null) {
            ChatRunCard(
                headline = headline,
                pill = pill,
                tone = tone,
                live = running,
                context = RunEntryWords.context(shown.run, machine, log),
                detailsKey = "run-entry:${entry.cycleId}",
                body = { if (log.saysAnything) RunLogView(log, LogForm.PHONE, remember(openLink, runPage) { { openLink(runPage) } }) },
                extra = {
                    notice?.let { said -> ChiefText(said, ChiefType.small, colors.textSecondary) }
                    Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                        // An open run offers Stop; a finished one offers a reply, which opens the
                        // run's page.
                        if (running) {
                            ChiefButton({ stop() }, ButtonKind.QUIET, true) {
                                ChiefText("Stop", ChiefType.small, colors.textSecondary)
                            }
                        } else {
                            ChiefButton({ openLink(runPage) }, ButtonKind.QUIET, true) {
                                ChiefText("Reply to this run", ChiefType.small, colors.textSecondary)
                            }
                        }
                        if (menu != null) {
                            ChiefButton({ menuOpen = true }, ButtonKind.QUIET, true) {
                                ChiefText("More", ChiefType.small, colors.textSecondary)
                            }
                        }
                    }
                },
                details = {
                    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
                        // Each fact is drawn as a label column at least 74dp wide, with the value
                        // taking the remaining width.
                        for ((label, value) in RunEntryWords.detailRows(shown, machine, log)) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                                ChiefText(label, ChiefType.small, colors.textMuted, Modifier.widthIn(min = 74.dp))
                                ChiefText(value, ChiefType.small, colors.textSecondary, Modifier.weight(1f))
                            }
                        }
                    }
                },
            )
        } else {
            ChatRunCard(
                headline = headline,
                pill = pill,
                tone = tone,
                live = false,
                context = entry.line(object : ThreadRunEntry.State() {}),
                detailsKey = "run-entry:${entry.cycleId}",
                body = {},
                extra = {
                    ChiefText(
                        if (gone) "This run can't be read." else "Reading this run\u2026",
                        ChiefType.small,
                        colors.textSecondary,
                    )
                    ChiefButton({ openLink(runPage) }, ButtonKind.QUIET, true) {
                        ChiefText("Open in Chief", ChiefType.small, Chief.colors.textSecondary)
                    }
                },
                details = { ChiefText("Run #${entry.seq} of $handle.", ChiefType.small, colors.textMuted) },
            )
        }
    }
    // The sheet closes itself through its dismiss callback, and it disappears as soon as the menu
    // or board item is gone.
    if (menuOpen && boardItem != null && menu != null) {
        RowMenuSheet("#${boardItem.item.number} ${boardItem.item.title}", null, menu) { menuOpen = false }
    }
    if (boardItem != null) {
        // The sheet stays open while commentOn holds an item; submitting runs the comment as an
        // ordinary move under the same acting guard, and dismissing clears the target.
        commentOn?.let { target ->
            CommentSheet(
                target,
                acting,
                { words -> act { board, space -> board.comment(space, target.id, words); "Comment added." } },
            ) { commentOn = null }
        }
    }
}
