package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ThreadChapter
import ai.selrira.chief.client.places.ThreadWorkingMemory
import ai.selrira.chief.client.places.history
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

/**
 * A conversation's loaded past: the newest page on a fresh open, every earlier one on further loads
 * until the record says there is nothing earlier. Held as observed state. It never reaches for its
 * API itself: the caller hands this loader the client.
 */
class ChatHistory(val conversationId: String, val shared: Boolean) {
    var chapters: List<ThreadChapter> by mutableStateOf(emptyList())
    /** The thread's working memory, as a loaded page carried it. */
    var memory: ThreadWorkingMemory? by mutableStateOf(null)
    /** Where the next earlier page starts; null means the whole past is held. */
    var next: Int? by mutableStateOf(null)
    var state: LoadState by mutableStateOf(LoadState.Idle)

    init {
        pre(conversationId.isNotEmpty()) { "a conversation's history" }
        checkInvariant()
    }

    /** Read the newest page for a fresh open, or the next one below the loaded past on scroll. */
    suspend fun load(api: ChiefApi?, more: Boolean = false) {
        // Only one load runs at a time. A fresh open during a scroll load, or the reverse, is
        // dropped rather than queued.
        if (state is LoadState.Loading) return
        // With no next offset the whole past is held, so a scroll load has nothing to ask for.
        if (more && next == null) return
        if (api == null) {
            state = LoadState.Failed("Sign in to read this conversation's history.")
            return
        }
        // Kept so a cancelled load can put back the state it found.
        val mark = state
        state = LoadState.Loading
        try {
            val page = api.chat.history(conversationId, if (more) next else null)
            val held = chapters.map { it.id }.toSet()
            // A fresh open replaces the past outright; a scroll keeps what it already showed and
            // drops any chapter it has seen twice.
            chapters = (if (more) chapters else emptyList()) + page.chapters.filter { !more || it.id !in held }
            // Memory comes from a fresh open, or from a later page while none is held yet.
            if (!more || memory == null) memory = page.memory
            next = page.next
            state = LoadState.Loaded
        } catch (expired: ChiefError) {
            state = LoadState.Failed(expired.message.orEmpty())
        } finally {
            // Still Loading here means something other than ChiefError left the try, cancellation
            // included. A live coroutine reports a generic failure. A cancelled one restores the
            // earlier state, since a stuck Loading would turn away every later load.
            if (state is LoadState.Loading) {
                state = if (coroutineContext.isActive) {
                    LoadState.Failed(ChiefError.wentWrong().message.orEmpty())
                } else {
                    mark
                }
            }
        }
        checkInvariant()
    }

    sealed class LoadState {
        object Idle : LoadState()
        object Loading : LoadState()
        object Loaded : LoadState()
        class Failed(val words: String) : LoadState()
    }

    /** No chapter is held twice. */
    fun checkInvariant() {
        invariant(chapters.map { it.id }.toSet().size == chapters.size) { "each chapter once" }
    }

    companion object {
        /** One chapter's span as a date range in words. */
        fun range(chapter: ThreadChapter): String {
            // A chapter with no start time is labelled with the plain word.
            val started = chapter.startedAt ?: return "Chapter"
            val day = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault())
            val from = day.format(started)
            // A chapter with no end reads as its start day alone. Days fall in the device's zone,
            // so one span can show one date in one zone and two in another.
            val to = day.format(chapter.endedAt ?: started)
            val label = if (from == to) from else "$from \u2013 $to"
            check(ContractKind.POSTCONDITION, label.isNotEmpty()) { "a range in words" }
            return label
        }
    }
}
