/*
 * Holds one session's messages, or those of all sessions, as Compose state, filled a page at a
 * time from api.agents.messages. load replaces the list with the first page, and more appends the
 * page after the stored cursor. Each call bumps a generation counter, so only the request started
 * last writes messages, cursor, failure or loading. Errors from the call become a shown failure
 * text before being rethrown, unless they are a ChiefError, which is kept and not rethrown. state
 * derives the section's view from these fields, and checkInvariant runs after construction and
 * after every call.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.MessageGroup
import ai.selrira.chief.client.places.SessionMessage
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

/** Messages of one session, or of all of them, read a page at a time. */
class SessionMessagesModel(
    val group: MessageGroup? = null,
    val session: String?,
    val pageSize: Int = 20,
) {
    var messages: List<SessionMessage> by mutableStateOf(emptyList())
    /**
     * Cursor for the following page, and null when the last page was reached, which also marks the
     * preview as complete.
     */
    var next: String? by mutableStateOf(null)
    /**
     * Set only by load; more needs a non-null next, which only an earlier page can supply.
     */
    var read: Boolean by mutableStateOf(false)
    var loading: Boolean by mutableStateOf(false)
    var failure: String? by mutableStateOf(null)

    init {
        pre(session == null || (session.isNotBlank() && session.length <= 200)) { "one session, or all of them" }
        pre(pageSize in 1..50) { "a bounded page" }
        checkInvariant()
    }

    /** What a session page's Messages section shows: the first three read, and how many more. */
    val state: SessionMessagesState
        get() = failure?.let { SessionMessagesState.FailedRead(it) } ?: when {
            // Loading is shown only before the first read, so a later load or more keeps showing
            // Loaded.
            !read && loading -> SessionMessagesState.Loading
            !read -> SessionMessagesState.Idle
            else -> SessionMessagesState.Loaded(
                SessionMessagesPreview(messages.take(3), (messages.size - 3).coerceAtLeast(0), next == null),
            )
        }

    /** A further page can still be fetched. */
    val canShowMore: Boolean get() = next != null

    /** A page was read and it named no message. */
    val none: Boolean get() = read && failure == null && messages.isEmpty()

    // Only the request started last may write its result.
    private var generation = 0

    suspend fun load(api: ChiefApi) {
        // A later load or more increments generation, so this call's writes, including loading =
        // false, are then skipped.
        val my = ++generation
        loading = true
        failure = null
        try {
            // Captured so isActive can still be checked inside the catch blocks.
            val context = coroutineContext
            val page = try {
                api.agents.messages(group, session, null, pageSize)
            } catch (e: Throwable) {
                // Still tell the user about failures outside the boundary, then pass the error on.
                try {
                    // The generic text is set only when Boundary.fails accepts the error and this
                    // call is still active and latest; the error itself is always rethrown.
                    if (Boundary.fails(e)) {
                        try {
                            if (context.isActive && generation == my) failure = ChiefError.wentWrong().message
                        } catch (t: Throwable) {
                            if (!Boundary.contains(t)) throw t
                        }
                    }
                    // A rethrown CancellationException falls into the catch just below, and a
                    // ChiefError reaches the outer catch, which stores its message.
                    throw e
                } catch (c: CancellationException) {
                    // Still active means this job was not cancelled itself, so the failure is
                    // reported; a real cancellation leaves the state untouched.
                    if (context.isActive) {
                        try {
                            if (generation == my) failure = ChiefError.wentWrong().message
                        } catch (t: Throwable) {
                            if (!Boundary.contains(t)) throw t
                        }
                    }
                    throw c
                }
            }
            // Replaces the list rather than appending, so a reload starts from the first page
            // again.
            if (generation == my) {
                messages = page.messages
                next = page.next
                read = true
            }
        } catch (e: ChiefError) {
            if (generation == my) failure = e.message
        } finally {
            if (generation == my) loading = false
            checkInvariant()
        }
    }

    suspend fun more(api: ChiefApi) {
        // Skips the call while any request runs or when there is no cursor.
        if (loading || !canShowMore) return
        val cursor = next
        val had = messages.size
        val my = ++generation
        loading = true
        failure = null
        try {
            val context = coroutineContext
            val page = try {
                api.agents.messages(group, session, cursor, pageSize)
            } catch (e: Throwable) {
                // Still tell the user about failures outside the boundary, then pass the error on.
                try {
                    if (Boundary.fails(e)) {
                        try {
                            if (context.isActive && generation == my) failure = ChiefError.wentWrong().message
                        } catch (t: Throwable) {
                            if (!Boundary.contains(t)) throw t
                        }
                    }
                    throw e
                } catch (c: CancellationException) {
                    if (context.isActive) {
                        try {
                            if (generation == my) failure = ChiefError.wentWrong().message
                        } catch (t: Throwable) {
                            if (!Boundary.contains(t)) throw t
                        }
                    }
                    throw c
                }
            }
            if (generation == my) {
                val seen = messages.mapNotNull { it.id }.toMutableSet()
                // seen::add is false for an id already present, also within this page, while a
                // message without an id is always kept; shown ids a,b and a page a,c,c,null add c
                // and null.
                val fresh = page.messages.filter { it.id?.let(seen::add) ?: true }
                messages = messages + fresh
                next = page.next
                post(messages.size >= had) { "More only adds" }
            }
        } catch (e: ChiefError) {
            if (generation == my) failure = e.message
        } finally {
            if (generation == my) loading = false
            checkInvariant()
        }
    }

    /**
     * Called by init and after each load or more, so a broken rule fails on the call that caused
     * it.
     */
    fun checkInvariant() {
        // A message with an id is shown at most once.
        val ids = messages.mapNotNull { it.id }
        invariant(ids.toSet().size == ids.size) { "each message once" }
        invariant(read || messages.isEmpty()) { "no messages before a page was read" }
    }
}
