package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ChatSearchHit
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre

import android.os.SystemClock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * How the conversation screen searches its own conversation or discussion.
 *
 * The owning [ChatModel] supplies the client and the saved history; this carries
 * only the pager and what came back.
 *
 * pre(discussionId == null || conversationId != null): a discussion narrows one conversation
 * pre(previewIncarnation == null || conversationId != null): one live mounted conversation admits a preview
 * inv(hits.map { it.messageId }.toSet().size == hits.size): each message once
 */
internal class ChatMessageSearch(
    val conversationId: String? = null,
    val discussionId: String? = null,
    private val previewIncarnation: String? = null,
) {
    internal sealed class LoadState {
        data object Idle : LoadState()
        data object Loading : LoadState()
        data object Loaded : LoadState()

        /** Words the screen already speaks: a failed search is not a silent one. */
        data class Failed(val words: String) : LoadState()
    }

    /** The list under the search bar. */
    var hits: List<ChatSearchHit> by mutableStateOf(emptyList())

    /** Whether [hits] came from saved history rather than from the live search. */
    var savedOnly: Boolean by mutableStateOf(false)
        private set

    /** The opaque token at the end of [hits], absent when they are all there is. */
    var next: String? by mutableStateOf(null)
        private set

    /** The server's own count, when it gives one. */
    var total: Int? by mutableStateOf(null)
        private set

    var state: LoadState by mutableStateOf(LoadState.Idle)
        private set

    private var read: Int = 0

    init {
        pre(discussionId == null || conversationId != null) { "a discussion narrows one conversation" }
        pre(previewIncarnation == null || conversationId != null) { "one live mounted conversation admits a preview" }
        checkInvariant()
    }

    /**
     * Run [query]; an empty one is the same as clearing. A non-empty
     * [continuing] query is a request for the next page, and one that has
     * nowhere to go is a request that goes nowhere.
     */
    suspend fun run(
        model: ChatModel,
        query: String,
        continuing: Boolean = false,
    ) {
        // Surrounding blanks are ignored, and the query is capped at 200 characters before it is
        // sent.
        val q = query.trim().take(200)
        if (q.isEmpty()) {
            clear()
            return
        }
        // A continuation with no cursor, or while a page is loading, does nothing and keeps the
        // current state.
        if (continuing && (next == null || state is LoadState.Loading)) return
        val client = model.api
        if (client == null) {
            clear()
            state = LoadState.Failed("Sign in to search your chats.")
            return
        }
        // Supersede first and always: a search launched on the last keystroke
        // must win over the request already in the air, whoever is answered.
        if (!continuing) clear()
        // Read only after the clear above, because clear bumps read too. Reversed, this request
        // would hold a number already superseded and would discard its own answer.
        val mine = ++read
        // These values are captured at dispatch so current() can reject an answer that arrives
        // after a change of account, saved history or network state.
        val identityAtDispatch = model.accountGeneration
        val revisionAtDispatch = model.historySearchRevision
        val onlineAtDispatch = model.historyNetworkAvailable
        // Whether this request still owns the result: not cancelled, not superseded,
        // and dispatched under the same account, saved history and network state.
        suspend fun current(): Boolean =
            currentCoroutineContext().isActive && mine == read && identityAtDispatch == model.accountGeneration && revisionAtDispatch == model.historySearchRevision && onlineAtDispatch == model.historyNetworkAvailable
        state = LoadState.Loading
        try {
            try {
                if (!onlineAtDispatch) throw ChiefError(ChiefError.Code.OFFLINE, "This device is offline.")
                coroutineScope {
                    val durable =
                        if (!continuing && previewIncarnation != null) {
                            // The saved-history preview runs only for a fresh search with a
                            // previewIncarnation. It waits 250 ms, so a quick live answer never
                            // flashes saved rows first.
                            launch {
                                delay(250)
                                if (!current() || state != LoadState.Loading) return@launch
                                val cached =
                                    model.searchSavedHistory(
                                        q,
                                        conversationId,
                                        discussionId,
                                        previewIncarnation,
                                    )
                                // A saved answer without validUntil is never shown as a preview.
                                val expiry = cached.validUntil ?: return@launch
                                if (!current() || state != LoadState.Loading || cached.hits.isEmpty() || expiry.toLong() <= SystemClock.elapsedRealtime()) return@launch
                                hits = cached.hits
                                savedOnly = true
                                checkInvariant()
                                // validUntil is read on the elapsedRealtime clock. For example,
                                // with expiry 3000 ms ahead, the preview stays for 3000 ms and is
                                // then withdrawn if the live search is still loading.
                                delay((expiry.toLong() - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
                                if (current() && state == LoadState.Loading) {
                                    // Clear provenance with the rows; an expired saved
                                    // answer must not leave a lost-network label behind.
                                    hits = emptyList()
                                    savedOnly = false
                                    checkInvariant()
                                }
                            }
                        } else {
                            null
                        }
                    try {
                        val page =
                            client.chat.search(
                                query = q,
                                conversationId = conversationId,
                                discussionId = discussionId,
                                cursor = if (continuing) next else null,
                                limit = 50,
                            )
                        if (!current()) return@coroutineScope
                        // A page is appended to the list already held, skipping
                        // messages it already has.
                        val held = if (continuing) hits else emptyList()
                        val have = held.map { it.messageId }.toSet()
                        // A fresh search replaces the list. Only a continuation keeps earlier
                        // rows.
                        hits = held + page.hits.filter { !continuing || it.messageId !in have }
                        next = page.next
                        total = page.total
                        // Local results cede the panel as soon as the live response
                        // exists.
                        savedOnly = false
                        state = LoadState.Loaded
                    } catch (fault: ChiefError) {
                        // An offline error without a status is passed to the outer handler, which
                        // answers from saved history. Any other error becomes the shown failure
                        // here.
                        if (fault.code == ChiefError.Code.OFFLINE && fault.status == null) throw fault
                        if (!current()) return@coroutineScope
                        clear()
                        state = LoadState.Failed(fault.message)
                    } finally {
                        // The preview is stopped however the live search ends, so it cannot
                        // overwrite a later result.
                        durable?.cancel()
                    }
                }
            } catch (fault: ChiefError) {
                if (!(fault.code == ChiefError.Code.OFFLINE && fault.status == null)) {
                    if (current()) {
                        clear()
                        state = LoadState.Failed(fault.message)
                    }
                } else {
                    val offline =
                        model.searchSavedHistory(
                            q,
                            conversationId,
                            discussionId,
                            previewIncarnation,
                        )
                    if (!current()) return
                    hits =
                        if (offline.validUntil.let { it != null && it.toLong() > SystemClock.elapsedRealtime() }) {
                            offline.hits
                        } else {
                            emptyList()
                        }
                    next = null
                    total = null
                    savedOnly = true
                    state = LoadState.Loaded
                }
            } catch (cancelled: CancellationException) {
                // mine == read means this request was cancelled but not superseded, so it still
                // owns the shown state.
                if (mine == read) {
                    // Cancelled without being superseded: settle on what is shown,
                    // but a saved-only preview does not outlive its request.
                    if (savedOnly) clear() else state = if (hits.isEmpty()) LoadState.Idle else LoadState.Loaded
                }
                // The cancellation is always rethrown so the coroutine still ends as cancelled.
                throw cancelled
            }
            checkInvariant()
        } catch (failure: Throwable) {
            // Only a load that is still this one's and still loading may report
            // the failure.
            if (Boundary.fails(failure)) {
                try {
                    // Another request, or a state already settled, keeps what it shows.
                    if (mine == read && state is LoadState.Loading) {
                        clear()
                        state = LoadState.Failed(ChiefError.wentWrong().message)
                    }
                } catch (secondary: Throwable) {
                    // A secondary failure that Boundary.contains accepts is dropped, so the
                    // original failure is the one rethrown.
                    if (!Boundary.contains(secondary)) throw secondary
                }
            }
            // Handled or not, the failure always propagates to the caller.
            throw failure
        }
    }

    /** Leave search entirely: results, paging, and the pending query go with it. */
    internal fun clear() {
        // Bumping read makes every request in flight fail its mine == read check, so an answer
        // that arrives late never lands on a cleared or newer search.
        read++
        hits = emptyList()
        next = null
        total = null
        savedOnly = false
        state = LoadState.Idle
        checkInvariant()
    }

    private fun checkInvariant() {
        invariant(hits.map { it.messageId }.toSet().size == hits.size) { "each message once" }
    }
}
