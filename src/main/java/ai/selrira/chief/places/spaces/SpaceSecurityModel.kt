package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.places.AuthorRunsApi
import ai.selrira.chief.client.places.DraftSaid
import ai.selrira.chief.client.places.RunStart
import ai.selrira.chief.client.places.RunStatus
import ai.selrira.chief.client.places.SecurityApplied
import ai.selrira.chief.client.places.SecurityAsk
import ai.selrira.chief.client.places.SecurityCatalog
import ai.selrira.chief.client.places.SecurityDraft
import ai.selrira.chief.client.places.SecurityEntry
import ai.selrira.chief.client.places.SecurityRow
import ai.selrira.chief.client.places.SecurityVerdict
import ai.selrira.chief.client.places.SecurityView
import ai.selrira.chief.client.places.SpaceSecurityApi
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * State and actions behind a space's security screen: the rows each space shows, the apps its
 * catalog offers, checks of what an asker may do, changes to rows, and the talk that drafts a
 * change with Chief.
 */
class SpaceSecurityModel(private val scope: CoroutineScope) {

    // The view drawn for each space the screen has opened, keyed by the space.
    var views by mutableStateOf<Map<String, SecurityView>>(emptyMap())
        private set

    /** Why a space's view could not be loaded, keyed by the space. */
    var viewProblems by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /** The app catalog found for each space, keyed by the space ("" for the account's own). */
    var catalogs by mutableStateOf<Map<String, SecurityCatalog>>(emptyMap())
        private set

    /** Why a space's catalog could not be loaded, keyed like [catalogs]. */
    var catalogProblems by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /** True once the machine refused the account's catalog search as if it predated it. */
    var olderServer by mutableStateOf(false)
        private set

    /** The one line said after the last action: what was applied, or why it was refused. */
    var note by mutableStateOf<String?>(null)
        private set

    /** Lets the last line said go. */
    fun clearNotice() {
        note = null
    }

    /** The change waiting for the person's confirm, one at a time. */
    var rowAsk by mutableStateOf<SecurityRowAsk?>(null)
        private set

    /** The row whose change is in flight. */
    var busyRow by mutableStateOf<String?>(null)
        private set

    /** An action is in flight, so another one is refused rather than raced. */
    var acting by mutableStateOf(false)
        private set

    /** Verdicts of checks, keyed by [Companion.verdictKey]. */
    var verdicts by mutableStateOf<Map<String, SecurityVerdict>>(emptyMap())
        private set

    /** The key of the last check that got no verdict. */
    var unchecked by mutableStateOf<String?>(null)
        private set

    /** The drafting talk shown right now, if any. */
    var talk by mutableStateOf<SpaceDraftTalk?>(null)
        private set

    /**
     * Bumped by [reset]. Each request keeps the value it started with and drops its answer if the
     * two differ.
     */
    private var generation = 0
    /**
     * These count requests of each kind, so only the newest one may report a failure that had no
     * answer.
     */
    private var loads = 0
    private var searches = 0
    private var checks = 0

    private var api: SpaceSecurityApi? = null

    init {
        checkInvariant()
    }

    // ---------------- reading ----------------

    fun connect(api: SpaceSecurityApi) {
        this.api = api
    }

    /** Forgets the machine and everything read from it; answers still on their way are dropped. */
    fun reset() {
        // Bumped first, so answers already on their way see a new generation and are dropped.
        generation++
        following?.cancel()
        following = null
        api = null
        views = emptyMap()
        viewProblems = emptyMap()
        catalogs = emptyMap()
        catalogProblems = emptyMap()
        olderServer = false
        note = null
        rowAsk = null
        busyRow = null
        acting = false
        verdicts = emptyMap()
        unchecked = null
        talk = null
        checkInvariant()
    }

    suspend fun load(space: String) {
        pre(space.isNotEmpty()) { "a space" }
        val api = api ?: return
        val gen = generation
        val mine = ++loads
        var heard = false
        try {
            val view = api.view(space)
            heard = true
            if (gen != generation) return
            views = views + (space to view)
            viewProblems = viewProblems - space
        } catch (e: ChiefError) {
            heard = true
            if (gen != generation) return
            viewProblems = viewProblems + (space to plain(e))
        } finally {
            // A load that failed without an answer still says so, unless a newer one took over.
            if (!heard && cutOff(gen) && mine == loads) {
                viewProblems = viewProblems + (space to ChiefError.wentWrong().message)
            }
        }
    }

    /** True while [gen] is still the current connection and the caller has not been cancelled. */
    private suspend fun cutOff(gen: Int): Boolean = gen == generation && coroutineContext.isActive

    /**
     * Searches the apps that could be used in [space], or in the account's own catalog when
     * [space] is null.
     */
    suspend fun search(space: String?, query: String, patterns: String?) {
        val api = api ?: return
        val gen = generation
        // The account's own catalog has no space, so it is kept under "".
        val key = space ?: ""
        val mine = ++searches
        var heard = false
        try {
            // Queries are trimmed and cut to 200 characters. A blank query searches with none.
            val q = query.trim().take(200)
            val found = api.catalog(space, q.ifEmpty { null }, patterns)
            heard = true
            if (gen != generation) return
            catalogs = catalogs + (key to found)
            catalogProblems = catalogProblems - key
        } catch (e: ChiefError) {
            heard = true
            if (gen != generation) return
            catalogProblems = catalogProblems + (key to plain(e))
            // A machine that cannot search the account's own catalog predates it.
            if (space == null && (e.code == ChiefError.Code.INVALID_INPUT || e.code == ChiefError.Code.UNKNOWN_TOOL)
            ) {
                olderServer = true
            }
        } finally {
            if (!heard && cutOff(gen) && mine == searches) {
                catalogProblems = catalogProblems + (key to ChiefError.wentWrong().message)
            }
        }
    }

    /** Asks whether [asker] may do [action] in [space]. */
    suspend fun check(space: String, asker: String, action: String) {
        val api = api ?: return
        val gen = generation
        val mine = ++checks
        // Starts as a failure so that anything other than an answer or a ChiefError still counts
        // as unanswered. It turns null only once a verdict arrives.
        var problem: String? = ChiefError.wentWrong().message
        unchecked = null
        try {
            val verdict = api.check(space, asker, action)
            problem = null
            if (gen != generation) return
            verdicts = verdicts + (verdictKey(space, asker, action) to verdict)
        } catch (e: ChiefError) {
            problem = plain(e)
        } finally {
            // Only the newest check may mark its question as unanswered.
            val said = problem
            // A check that was dropped, cancelled or overtaken by a later check leaves [note] and
            // [unchecked] alone.
            if (said != null && cutOff(gen) && mine == checks) {
                note = said
                unchecked = verdictKey(space, asker, action)
            }
        }
    }

    // ---------------- operations ----------------

    /**
     * Flips a switch. A flip that opens waits for [confirmRow]; one that does not is written at once.
     */
    suspend fun flip(space: String, switch: SecurityRow, columnDefault: Boolean) {
        pre(switch.on != null && switch.editable) { "a switch this person can flip" }
        val now = switch.flipTo ?: columnDefault
        val ask = setting(switch, now)
        // When the row does not say whether the flip opens, turning a switch on counts as opening
        // and turning it off does not.
        val opens = switch.flipOpens ?: now
        if (!opens) {
            changeRow(space, switch.id, ask)
            return
        }
        rowAsk = SecurityRowAsk(space, switch.id, ask, now, switch.flipWords ?: switch.label)
    }

    /** Asks to open a row's switch for later too; it waits for [confirmRow]. */
    fun askLater(space: String, row: SecurityRow) {
        pre(row.laterLabel != null) { "a row with caps it could open later too" }
        val ask = SecurityAsk.Set(row.switchId, true)
        rowAsk = SecurityRowAsk(space, row.id, ask, true, row.laterWords ?: row.laterLabel ?: row.label)
    }

    private fun setting(switch: SecurityRow, value: Boolean): SecurityAsk =
        if (switch.reach != null && switch.keyId != null) {
            SecurityAsk.Account(switch.reach, switch.keyId, value)
        } else {
            SecurityAsk.Set(switch.switchId, value)
        }

    /** Writes the change the person was asked about. */
    suspend fun confirmRow() {
        val ask = rowAsk ?: return
        changeRow(ask.space, ask.rowId, ask.ask)
    }

    fun cancelRow() {
        rowAsk = null
    }

    /** Puts a row back to its preset; a put-back that opens waits for [confirmRow]. */
    suspend fun putBack(space: String, switch: SecurityRow) {
        val back = switch.backTo
        pre(back != null) { "a row that differs from the preset" }
        // Narrows back to non-null for the calls below.
        if (back == null) return
        if (switch.backOpens) {
            rowAsk = SecurityRowAsk(space, switch.id, setting(switch, back), back, switch.flipWords ?: switch.label)
            return
        }
        // A key has no switch id, so it is put back by setting it rather than by a reset.
        changeRow(
            space,
            switch.id,
            if (switch.keyId != null) setting(switch, back) else SecurityAsk.Reset(switch.id)
        )
    }

    // ---------------- apps ----------------

    suspend fun retryUnapplied(space: String, ask: SecurityAsk): Boolean =
        change(space) { it.retryUnappliedApply(space, ask) }

    suspend fun dismissUnapplied(space: String): Boolean =
        change(space, false) { it.dismissUnappliedApply(space) }

    suspend fun use(space: String, entryId: String) {
        change(space) { it.useEntryApply(space, entryId) }
    }

    fun launchUse(space: String, entryId: String) {
        scope.launch { use(space, entryId) }
    }

    fun launchConfirm() {
        scope.launch { confirmRow() }
    }

    /**
     * Applies an approved draft. A CONFLICT means the draft changed under it, so it is read again
     * for the person to confirm.
     */
    suspend fun applyDraft(space: String, draft: SecurityDraft): Boolean {
        lastRefusal = null
        val done = change(space) { it.applyDraftDone(space, draft) }
        // [lastRefusal] is cleared at the start of each change that runs, so here it holds only
        // this change's refusal.
        if (!done && lastRefusal == ChiefError.Code.CONFLICT) {
            rereadDraft(space, draft.id)
        }
        return done
    }

    suspend fun rereadDraft(space: String, draftId: String) {
        pre(draftId.isNotEmpty()) { "a draft" }
        val api = api ?: return
        val gen = generation
        try {
            val fresh = api.readDraft(space, draftId)
            if (gen != generation) return
            // Updates only a talk still about this space. An empty answer keeps the lines already
            // shown.
            talk = talk?.let { shown ->
                if (shown.space != space) shown else shown.copy(
                    said = fresh.said.ifEmpty { shown.said },
                    problem = null,
                    draft = fresh
                )
            }
        } catch (e: ChiefError) {
            if (gen == generation) note = plain(e)
        }
        checkInvariant()
    }

    /** Adds an app to the catalog under [name], then searches again. */
    suspend fun keep(
        space: String?,
        service: String,
        name: String,
        query: String = "",
        patterns: String? = null
    ): Boolean {
        val named = name.trim()
        val api = api ?: return false
        // Names must be 1 to 60 characters after trimming. An action already in flight refuses
        // this one with false.
        if (acting || named.isEmpty() || named.length > 60) return false
        val gen = generation
        acting = true
        var heard = false
        try {
            api.keep(service, named)
            heard = true
            if (gen == generation) {
                note = "$named is in your catalog."
                // Searches while [acting] is still true, because [search] itself does not check
                // it.
                search(space, query, patterns)
            }
            return true
        } catch (e: ChiefError) {
            heard = true
            if (gen == generation) note = plain(e)
            return false
        } finally {
            if (gen == generation) over(heard)
        }
    }

    /** Removes an app from the catalog, then searches again. */
    suspend fun remove(space: String?, entry: SecurityEntry, query: String, patterns: String?) {
        val api = api ?: return
        if (acting) return
        val gen = generation
        acting = true
        var heard = false
        try {
            api.remove(entry.id)
            heard = true
            if (gen != generation) return
            search(space, query, patterns)
        } catch (e: ChiefError) {
            heard = true
            if (gen == generation) note = plain(e)
        } finally {
            if (gen == generation) over(heard)
        }
    }

    // ---------------- changing ----------------

    /** The code of the last change's refusal, if it was refused. */
    private var lastRefusal: ChiefError.Code? = null

    /** Ends an action; one that got no answer at all says something went wrong. */
    private fun over(heard: Boolean) {
        acting = false
        // An action that ended with no answer and no refusal was cancelled or threw something
        // else, so it gets the general failure words.
        if (!heard) note = ChiefError.wentWrong().message
    }

    private suspend fun changeRow(space: String, rowId: String, ask: SecurityAsk) {
        pre(rowId.isNotEmpty()) { "a row" }
        if (acting) return
        val gen = generation
        // The pending ask is cleared as its row turns busy, which keeps the one-row-at-a-time
        // rule.
        busyRow = rowId
        rowAsk = null
        try {
            change(space) { it.changeRowApply(space, ask) }
        } finally {
            // Leaves [busyRow] alone when a later change has already claimed another row.
            if (gen == generation && busyRow == rowId) busyRow = null
        }
    }

    /**
     * Runs one change and reloads the space; false on anything that did not take hold.
     * [say] false keeps the machine's words about what it applied out of [note]; a refusal is
     * still said.
     */
    private suspend fun change(
        space: String,
        say: Boolean = true,
        body: suspend (SpaceSecurityApi) -> SecurityApplied
    ): Boolean {
        val api = api ?: return false
        // Refuses rather than queues: the caller gets false and nothing is sent.
        if (acting) return false
        val gen = generation
        acting = true
        note = null
        lastRefusal = null
        var heard = false
        try {
            val applied = body(api)
            heard = true
            if (gen == generation) {
                if (say) note = applied.words
                // Reloads while [acting] is still true, so no other action can start before the
                // fresh view is in.
                load(space)
            }
            // True means the machine applied the change, even when the connection was reset before
            // its words could be shown.
            return true
        } catch (e: ChiefError) {
            heard = true
            if (gen == generation) {
                note = plain(e)
                lastRefusal = e.code
            }
            return false
        } finally {
            if (gen == generation) over(heard)
        }
    }

    // ---------------- talking to the chat ----------------

    /**
     * Says [text] to Chief in the talk for [space] and follows the run that answers it.
     * [folder] and [servers] are only sent for a talk that has no space yet.
     */
    fun write(space: String?, text: String, folder: String? = null, servers: String? = null) {
        // Text is cut to 4,000 characters before the blank check. Nothing is sent while a turn is
        // still working.
        val said = text.take(4_000)
        val api = api ?: return
        if (said.isBlank() || talk?.working == true) return
        // A talk about another space is a different conversation, not this one to extend.
        val same = talk?.takeIf { it.space == space }
        val carrying = same?.draft
        val remaking = carrying?.id
        val gen = generation
        val mine = ++turn
        // Appends to the earlier lines and keeps the earlier draft only when the talk is about the
        // same space. Otherwise it starts from this line alone.
        val spoken = same?.said.orEmpty() + DraftSaid(said)
        // Folder and servers hints go only with a talk that has no space. They are trimmed, cut to
        // 80 and 1,000 characters, and blank ones become null.
        val hintText = if (space == null) {
            folder?.trim()?.take(80)?.ifEmpty { null } to
                servers?.trim()?.take(1_000)?.ifEmpty { null }
        } else {
            null to null
        }
        talk = SpaceDraftTalk(
            space = space,
            said = spoken,
            working = true,
            draft = carrying
        )
        // [following] is set before [checkInvariant] runs below, so a working talk always has a
        // job.
        following = scope.launch {
            try {
                run(api, space, hintText.first, hintText.second, said, remaking, gen)
            } finally {
                // Whatever went wrong, the talk must not stay working.
                if (mine == turn && gen == generation) {
                    talk?.takeIf { it.working }?.let {
                        talk = talk?.copy(working = false, problem = ChiefError.wentWrong().message)
                    }
                }
            }
        }
        checkInvariant()
    }

    /** Says the last words of a stopped talk again. */
    fun retry(folder: String?, servers: String?) {
        val stoppedTalk = talk ?: return
        if (stoppedTalk.problem == null) return
        val lastLine = stoppedTalk.said.lastOrNull() ?: return
        val words = lastLine.words ?: return
        // Drops the line being said again, because [write] appends it afresh. If it was the only
        // line, the talk is cleared and [write] starts a new one with no draft carried.
        val kept = stoppedTalk.said.dropLast(1)
        // Cancels the old turn first. The bumped [turn] in [write] also keeps its ending from
        // touching the new talk.
        following?.cancel()
        following = null
        talk = if (kept.isNotEmpty()) stoppedTalk.copy(said = kept, lines = emptyList(), problem = null) else null
        write(stoppedTalk.space, words, folder, servers)
    }

    /**
     * Opens the talk a draft was made in. Returns the space the draft made when it is opened
     * without one, so the caller can open that space instead.
     */
    suspend fun reopen(space: String?, draftId: String): String? {
        pre(draftId.isNotEmpty()) { "a draft" }
        val api = api ?: return null
        val gen = generation
        try {
            val draft = api.readDraft(space, draftId)
            if (gen != generation) return null
            // Returns without opening any talk, so the caller opens the made space instead.
            if (draft.madeSpace != null && space == null) return draft.madeSpace
            following?.cancel()
            following = null
            talk = SpaceDraftTalk(space, draft.said, draft = draft)
        } catch (e: ChiefError) {
            if (gen == generation) note = plain(e)
        }
        checkInvariant()
        return null
    }

    /** Stops following the run locally and closes the talk. */
    fun closeTalk() {
        following?.cancel()
        following = null
        talk = null
        checkInvariant()
    }

    /** The job that runs and follows the current talk's turn. */
    private var following: Job? = null

    /** Counts turns, so a finished turn that was replaced leaves the newer one alone. */
    private var turn = 0

    // ---------------- drafting ----------------

    private suspend fun run(
        api: SpaceSecurityApi,
        space: String?,
        folder: String?,
        servers: String?,
        ask: String,
        remaking: String?,
        gen: Int
    ) {
        try {
            when (val started = api.author(space, folder, servers, ask, remaking)) {
                is RunStart.Answered -> {
                    finish(started.answer, gen)
                }
                is RunStart.Started -> {
                    follow(api.runs, started.runId, gen)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ChiefError) {
            if (gen != generation) return
            stopWith(plain(e))
        }
    }

    /** Reads the run until it ends, retrying transient read failures with a growing pause. */
    private suspend fun follow(api: AuthorRunsApi, runId: String, gen: Int) {
        pre(runId.isNotEmpty()) { "a run" }
        var id = runId
        var read = 0
        while (true) {
            if (gen != generation) return
            val lines = talk?.lines?.size ?: 0
            val snapshot = try {
                // Passes how many lines are already shown, at most 60.
                api.show(id, minOf(lines, 60), 15_000)
            } catch (e: ChiefError) {
                // Only transient failures are retried; any other failure ends the talk at once
                // with its words.
                if (!e.isTransient || read >= 12) {
                    stopWith(plain(e))
                    return
                }
                read++
                delay(minOf(10_000L, read * 500L))
                continue
            }
            if (gen != generation) return
            read = 0
            talk = talk?.copy(lines = snapshot.lines)

            // An interrupted run that was picked up goes on under the new id.
            val next = snapshot.pickedUpBy
            // Follows the new id straight away, with no pause. An interrupted run that nobody
            // picked up falls through and ends the talk below.
            if (snapshot.status == RunStatus.INTERRUPTED && next != null && next != id) {
                id = next
                continue
            }

            if (snapshot.status.ended) {
                when (snapshot.status) {
                    // Only these ended states carry a draft. Every other ended state stops the
                    // talk with the machine's own error words when it gave any.
                    RunStatus.PREVIEW, RunStatus.QUESTION -> finish(snapshot.answer, gen)
                    RunStatus.STOPPED, RunStatus.INTERRUPTED -> stopWith("Chief stopped before it wrote this. Nothing changed. Try again.")
                    else -> stopWith(
                        ChatJson.text(snapshot.answer.get("error").get("message"))
                            ?: "Chief couldn't write a draft. Nothing changed. Try again."
                    )
                }
                return
            }
        }
    }

    /** Shows the draft in [answer], or stops the talk when there is none. */
    private fun finish(answer: JsonElement?, gen: Int) {
        if (gen != generation) return
        // With no draft that can be read, the talk stops with the machine's error words, or with a
        // general line when it gave none.
        val parsed = answer?.let { SecurityDraft.of(it) }
        if (parsed == null) {
            stopWith(
                ChatJson.text(answer.get("error").get("message"))
                    ?: "Chief's answer couldn't be read, so there's no draft. Nothing changed. Try again."
            )
            return
        }
        talk = talk?.copy(working = false, problem = null, draft = parsed)
        checkInvariant()
    }

    private fun stopWith(problem: String) {
        pre(problem.isNotEmpty()) { "a reason" }
        talk = talk?.copy(working = false, problem = problem)
        checkInvariant()
    }

    // ---------------- invariants ----------------

    private fun checkInvariant() {
        invariant(busyRow == null || rowAsk == null || rowAsk?.rowId == busyRow) { "one row at a time" }
        invariant(talk?.working != true || following != null) { "a draft being written has a run followed" }
        invariant(viewProblems.keys.all { it.isNotEmpty() }) { "problems are of a space" }
    }

    companion object {
        /**
         * For example "ops/bot/deploy" for space "ops", asker "bot" and action "deploy".
         */
        fun verdictKey(space: String, asker: String, action: String) = "$space/$asker/$action"

        /** The words a person is shown for [error]. */
        fun plain(error: ChiefError): String = when (error.code) {
            // This refusal gets words about needing an update. Every other error shows its own
            // message.
            ChiefError.Code.UNKNOWN_TOOL ->
                "This Chief can't do that yet. It needs an update first."
            else -> error.message
        }
    }
}
