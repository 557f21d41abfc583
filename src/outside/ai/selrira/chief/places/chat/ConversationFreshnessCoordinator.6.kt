/*
 * Checks saved conversation copies against the server's freshness endpoint, then rereads or
 * publishes the ones that are behind. readHeads is the entry point. It claims owed work under
 * headLock while holding feedPersistence, then, in a coroutine, fetches heads for the saved
 * copies, validates the reply, stores it, adjusts retry tokens and may reread the selected range.
 * inventoryMutex lets only one scan run at a time. On failure the claimed ids are owed again with
 * a delay.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ConversationHistoryHead
import ai.selrira.chief.contract.Boundary
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ConversationFreshnessCoordinator(
  private val api: ChiefApi,
  private val account: String,
  private val store: ChatSavedHistory,
  private val lease: String,
  private val scope: CoroutineScope,
  private val historyWake: Channel<Unit>,
  private val deliveryWake: Channel<Unit>,
) {
  /**
   * Held for a whole scan; a caller that finds it locked, or loses tryLock, drops out instead of
   * queuing.
   */
  private val inventoryMutex = Mutex()
  /**
   * Elapsed-realtime millisecond before which a scan may not start; zero once work is claimed.
   */
  private var nextReconcile = 0L

  private val feedPersistence = Mutex()

  @Volatile private var networkAvailable = false
  @Volatile private var running = false
  @Volatile private var inventoryCompleted = false

  private val headLock = Any()
  /**
   * Ids waiting for a check; rescanPending instead asks for every saved copy. Both are guarded by
   * headLock.
   */
  private val owedHeads = LinkedHashSet<String>()
  private var rescanPending = false

  @Volatile private var feedReady = false

  @Volatile private var selected: ChatSavedHistory.RangeKey? = null

  private val retry = ConcurrentHashMap<ChatSavedHistory.RangeKey, Retry>()

  // Reconciles owed conversation heads with the server and the saved history,
  // then schedules follow-up reads and publishes stale conversations.
  fun readHeads() {
    if (!running || !networkAvailable || !feedReady || inventoryMutex.isLocked) return
    val now = SystemClock.elapsedRealtime()
    val ready = synchronized(headLock) {
      (rescanPending || owedHeads.isNotEmpty()) && now >= nextReconcile
    }
    if (!ready) return
    scope.launch {
    // The isLocked check above is only a hint; this tryLock decides, and a losing coroutine
    // returns without signalling historyWake.
    if (!inventoryMutex.tryLock()) return@launch
    var scanning = false
    var owed: Set<String>? = null
    try {
      val origin = api.server.origin

      var cursor: String? = null
      feedPersistence.withLock {
        synchronized(headLock) {
          if (rescanPending || owedHeads.isNotEmpty()) {
            scanning = true
            // A null set means a full rescan, so savedCopies receives null rather than a list of
            // ids.
            owed = if (rescanPending) null else owedHeads.toSet()
            rescanPending = false
            owedHeads.clear()
            nextReconcile = 0L
          }
        }
        if (scanning) {
          // The cursor is read in the same critical section as the claim and is passed to
          // settleFeed only after a successful scan.
          cursor = store.feedState(account, origin, lease)?.second
        }
      }
      if (!scanning) return@launch
      val expected = store.savedCopies(account, origin, lease, owed)
      if (expected.isNotEmpty()) {
        if (!networkAvailable) throw ChiefError(ChiefError.Code.OFFLINE, "This device is offline.")
        val response = api.owner.get(
          "/conversations/freshness",
          listOf("ids" to expected.joinToString(","), "expectedAccount" to account),
          15L,
        )
        val heads = response["conversations"]?.array ?: throw ChiefError.unreadable("conversation heads")
        val viewer = response["viewer_id"]?.string?.takeIf { ChatApi.isUuid(it) }
        val responseAccount = response["account_id"]?.string
        val schema = response["schema_version"]?.int
        // Rejects a reply whose account_id and viewer_id both differ from the account (compared
        // ignoring case), or that returns more heads than ids requested.
        if (
          schema != 1 || response["projection"]?.string != "history-v1" ||
          response["scope"]?.string != "copies" || response["complete"]?.bool != true ||
          viewer == null || responseAccount.isNullOrBlank() ||
          (!responseAccount.equals(account, true) && !viewer.equals(account, true)) ||
          heads.size > expected.size
        ) throw ChiefError.unreadable("conversation heads")
        val parsed = heads.map { ConversationHistoryHead.of(it) }
        if (parsed.any { it.id !in expected }) {
          throw ChiefError.unreadable("conversation head identity")
        }
        // Each head must name a requested id, and no id may appear twice.
        if (parsed.distinctBy(ConversationHistoryHead::id).size != parsed.size) {
          throw ChiefError.unreadable("conversation head identity")
        }
        // If the store refuses the heads, the scan stops without settling the feed or marking the
        // inventory complete.
        if (!store.heads(account, origin, lease, parsed)) return@launch
        val byTarget = buildMap {
          // Keys each head by its id, space_id and shared_id in lowercase, so a range key
          // targeting any of them finds it.
          parsed.forEach { head -> listOfNotNull(head.id, head.wire["space_id"]?.string, head.wire["shared_id"]?.string).forEach { put(it.lowercase(Locale.ROOT), head) } }
        }
        retry.forEach { (key, token) ->
          val head = byTarget[key.target.lowercase(Locale.ROOT)] ?: return@forEach
          // Tokens at Long.MAX_VALUE are dropped once their head is seen. A selected range whose
          // pending head is 7, facing a current head at 9, has its time reset to now.
          if (token.at == Long.MAX_VALUE) retry.remove(key, token)
          else if (
            key == selected && token.pendingHead?.let { pending -> head.current && head.target > pending } == true
          ) retry.replace(key, token, token.copy(at = SystemClock.elapsedRealtime()))
        }
        val remoteSelected = selected
        val selectedHead = remoteSelected?.target?.lowercase(Locale.ROOT)?.let { byTarget[it] }
        if (remoteSelected != null && remoteSelected.selector.isEmpty() && selectedHead != null && selectedHead.current) {
          val saved = store.readRange(account, origin, lease, remoteSelected)
          // selected is checked again because it may change during readRange. A missing saved copy
          // counts as cursor -1, so target 0 still triggers a read.
          if (selected == remoteSelected && (saved?.cursor ?: -1L) < selectedHead.target) {
            launchRead(remoteSelected, true)
          }
        }
        parsed.forEach { head ->
          if (!head.current) publish(head.id, null, null, null)
        }
      }
      store.settleFeed(account, origin, lease, cursor)
      inventoryCompleted = true
      deliveryWake.trySend(Unit)
    } catch (error: ChiefError) {
      if (error.endsSession) suspendFeed()
      else owe(owed, maxOf(5_000L, error.retryAfterMillis ?: 0L))
    } catch (error: Throwable) {
      // Only work that was actually claimed is owed back; the error is then rethrown.
      if (scanning) owe(owed, if (Boundary.fails(error)) 60_000L else 5_000L)
      throw error
    } finally {
      inventoryMutex.unlock()
      historyWake.trySend(Unit)
    }
    }
  }
}
