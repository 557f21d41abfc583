/*
 * Keeps one account's saved chat history ranges fresh, running its work under its own child job so
 * that the work can be cancelled without cancelling the caller's scope. The companion registry
 * maps account and server origin to a weakly held live coordinator. Both companion entry points
 * check that registry first and hand the request to an active coordinator. Otherwise they build a
 * temporary background one, call start, run a single operation and call stop in a finally block.
 * backoff supplies the retry delays.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ConversationOpen
import ai.selrira.chief.client.places.ConversationOpenAccess
import ai.selrira.chief.client.places.ThreadPage
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import android.content.Context
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class ConversationFreshnessCoordinator(
    private val places: ChiefApi,
    private val account: String,
    private val history: ChatSavedHistory,
    parent: CoroutineScope,
    val background: Boolean = false,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val eager: Boolean = false,
    private val sweep: Boolean = true,
    private val onPaint: ((Paint) -> Unit)? = null,
    private val onSettled: suspend () -> Unit,
) {
    // Child of the parent's Job, or a root job when the parent context has none, so cancelling it
    // leaves the parent running.
    val job: CompletableJob = Job(parent.coroutineContext[Job])
    // Coroutines launched here inherit the parent's dispatcher and are cancelled together with
    // job.
    val scope = CoroutineScope(parent.coroutineContext + job)

    // Concurrent map, so threads can read and write entries without outside locking.
    val retry: ConcurrentHashMap<String, Retry> = ConcurrentHashMap()

    // Volatile, so a key written on one thread is visible to readers on other threads.
    @Volatile
    var selected: ChatSavedHistory.RangeKey? = null

    data class Work(val job: Job, val selected: Boolean)

    data class Reservation(val started: Long, val bytes: Int)

    data class Retry(val at: Long, val pendingHead: Long? = null, val attempts: Int = 0)

    data class Paint(
        val range: ChatSavedHistory.Range,
        val page: ThreadPage,
        val confirmed: Boolean,
        val fetched: Boolean = false,
    )

    companion object {
        /** Running coordinators, keyed by account and server origin. */
        @JvmField
        val registry = ConcurrentHashMap<String, WeakReference<ConversationFreshnessCoordinator>>()

        /** The delay after [failures] failures: one second, doubling with each further failure, capped at thirty. */
        fun backoff(failures: Int): Long {
            pre(failures >= 0) { "a count of failures" }
            // The shift amount is capped at 5, which keeps it small. For example, failures 0 or 1
            // give 1000, failures 3 gives 1000 shl 2 = 4000, and failures 6 gives 1000 shl 5 =
            // 32000, which min caps to 30000.
            val delay = min(30_000L, 1_000L shl min(max(failures - 1, 0), 5))
            check(ContractKind.POSTCONDITION, delay in 1_000L..30_000L) { "one to thirty seconds" }
            return delay
        }

        /**
         * Settles the signed-in account's conversations with a temporary coordinator, unless one is
         * already running for it, in which case that one is asked to reconcile instead.
         */
        suspend fun background(context: Context): Boolean {
            val app = context.applicationContext as? ChiefApplication ?: return false
            val session = app.session
            // Returns false when there is no user id or when the session does not serve the
            // current credential.
            val account = session.userId?.takeIf { session.serves(app.tokens.credential) } ?: return false
            val client = session.places
            // The key joins the account and origin with a newline. A stale weak reference or an
            // inactive job falls through to a new coordinator. Handing off to an active one
            // returns false.
            registry[account + "\n" + client.server.origin]?.get()?.takeIf { it.job.isActive }?.let {
                it.reconcile()
                return false
            }
            // Taking the caller's context makes the temporary coordinator's job a child of the
            // caller's job.
            val scope = CoroutineScope(coroutineContext)
            val history = ChatSavedHistory(File(app.filesDir, "chat-reading"))
            val coordinator = ConversationFreshnessCoordinator(
                client, account, history, scope, background = true, onSettled = {},
            )
            // stop runs even when start or settle throws or is cancelled.
            return try {
                coordinator.start()
                coordinator.settle()
            } finally {
                coordinator.stop()
            }
        }

        /**
         * Keeps the range around a pushed message, for the account and server it was pushed for only,
         * through the running coordinator or a temporary one.
         */
        suspend fun keepPushed(
            context: Context,
            account: String,
            origin: String,
            target: String,
            window: String,
            messageId: String,
        ): Boolean {
            pre(ConversationOpen.supportsTarget(target) && ChatApi.isUuid(messageId) && ChatApi.isUuid(account)) {
                "a pushed message by its conversation and id, for an account"
            }
            val app = context.applicationContext as? ChiefApplication ?: return false
            val session = app.session
            val userId = session.userId?.takeIf { session.serves(app.tokens.credential) } ?: return false
            val client = session.places
            // The user id is compared ignoring case, while the origin must match exactly. A push
            // meant for another account or server is ignored.
            if (!userId.equals(account, ignoreCase = true) || client.server.origin != origin) {
                return false
            }
            // If mainWindow yields null, the window part of the key falls back to orEmpty.
            val key = ChatSavedHistory.RangeKey(
                target,
                ConversationOpen.mainWindow(window).orEmpty(),
                ConversationOpenAccess.LIVE,
                "around:$messageId",
            )
            registry[userId + "\n" + client.server.origin]?.get()?.takeIf { it.job.isActive }?.let {
                // Reuses the live coordinator and returns whatever its keep call reports.
                return it.keep(key, 20)
            }
            val scope = CoroutineScope(coroutineContext)
            val history = ChatSavedHistory(File(app.filesDir, "chat-reading"))
            val coordinator = ConversationFreshnessCoordinator(
                client, userId, history, scope, background = true, sweep = false, onSettled = {},
            )
            return try {
                coordinator.start()
                coordinator.keep(key, 20)
            } finally {
                coordinator.stop()
            }
        }
    }
}
