/*
 * Keeps one account's saved chat history on one server in step with the server under a lease id
 * that is passed to every store call. Feed frames arrive through change, which persists the cursor
 * and then records heads owed a reconcile. readHeads checks those heads against the server and
 * queues reads. Reads go through launchRead into the workers map and through two semaphore lanes
 * into hydrate, which fetches batches, commits them to the store and publishes them. The retry map
 * and a per-minute byte budget decide when each range may be read again. Callers such as keep,
 * select and savedRoute first wait on leaseReady, so start must have run.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.places.ChangeFrame
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ConversationHistoryBatch
import ai.selrira.chief.client.places.ConversationHistoryHead
import ai.selrira.chief.client.places.ConversationOpen
import ai.selrira.chief.client.places.ConversationOpenAccess
import ai.selrira.chief.client.places.ConversationSync
import ai.selrira.chief.client.places.ThreadPage
import ai.selrira.chief.client.places.conversationHistory
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.RestartPause
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.keepGoing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.chat.ChatSavedHistory.RangeKey
import android.content.Context
import android.os.SystemClock
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield

/**
 * Keeps one account's conversation history in step with its change feed under one lease: the
 * feed connection, the heads still owed a reconcile, the saved ranges it reads and hydrates, and
 * the receipts it delivers. One coordinator runs per account and server.
 */
internal class ConversationFreshnessCoordinator(
  internal val api: ChiefApi,
  internal val account: String,
  internal val store: ChatSavedHistory,
  parent: CoroutineScope,
  internal val background: Boolean = false,
  private val listener: ChangeFeedListener? = null,
  networkAvailable: Boolean = true,
  private val feed: Boolean = true,
  internal val selectedFailed: (ChatSavedHistory.RangeKey, ChiefError) -> Unit = { _, _ -> },
  private val committed: suspend (String, String?, ThreadPage?, ConversationHistoryBatch?) -> Unit = { _, _, _, _ -> },
) {
  // A reader job in workers and its lane. Because this is a data class, readNext's removal of
  // Work(job, flag) matches only the entry that still holds that same job and lane, so a
  // replacement that launchRead installed is not dropped.
  data class Work(val job: Job, val selected: Boolean)

  // The budget window in which bytes were granted, identified by budgetBegan. Refunds from settle
  // apply only while that window is still current.
  data class Reservation(val started: Long, val bytes: Int)

  /** When a range may be read again, the head it waits for, and how many tries it took. */
  data class Retry(val at: Long, val pendingHead: Long? = null, val attempts: Int = 0)

  /** A saved range as shown: its page, and whether it is confirmed up to date. */
  data class Paint(
    val range: ChatSavedHistory.Range,
    val page: ThreadPage,
    val confirmed: Boolean,
    val fetched: Boolean = false,
  )

  // The connection state last told to the listener. It is read and written only inside main-thread
  // blocks, so feedConnected is called only when the state flips.
  @Volatile private var announced = false
  // Start of the current one-minute byte window, guarded with spentBytes by synchronized(this).
  // Zero means no window has begun yet.
  private var budgetBegan = 0L
  // Incremented once per successful commitRange in hydrate. settle() compares it with its starting
  // value to report progress.
  @Volatile private var committedPages = 0
  // The last feed cursor saved to the store. startLease loads it from feedState's first element
  // and change updates it only after a successful persist.
  @Volatile internal var cursor: String? = null
  // Reset by reconnect. schedule reconnects again once 65 000 ms have passed since this value
  // while a range is selected.
  @Volatile internal var feedProgressAt = 0L
  @Volatile internal var feedReady = false
  // Set after the first readHeads pass finishes. settle keeps waiting until it is true.
  @Volatile private var inventoryCompleted = false
  // Elapsed-realtime deadline for the next fallback read of the selection while the feed is not
  // ready, at most once a minute.
  private var nextDegradedRead = 0L
  // Earliest time for the next readHeads pass, guarded by headLock. Zero means a pass may run now.
  private var nextReconcile = 0L
  @Volatile private var nextWarmRead = 0L
  // The selected key for which a NOT_FOUND already triggered a reconcile, so a missing selection
  // forces a rescan only once. It is cleared when the selection changes or a refresh is forced.
  @Volatile private var reconciledMissingSelection: ChatSavedHistory.RangeKey? = null
  @Volatile internal var running = false
  private var spentBytes = 0
  private var stream: Job? = null
  // Becomes true after a saved paint or a selected hydration. schedule starts warm reads only
  // after that.
  @Volatile private var usable = false

  // A fresh random id per coordinator. Every store call carries it, so work from a replaced
  // coordinator is tied to its own lease.
  internal val lease = UUID.randomUUID().toString()
  private val holder = parent
  // A child of the parent's job, so cancelling the parent stops this coordinator. As a
  // SupervisorJob, one failed child does not cancel its siblings.
  internal val job: CompletableJob = SupervisorJob(parent.coroutineContext[Job])
  private val scope = CoroutineScope(parent.coroutineContext + job + Dispatchers.IO)
  // Completes true once startLease holds the lease and false on stop or failure. It is replaced in
  // start after a failed attempt.
  @Volatile
  private var leaseReady = CompletableDeferred<Boolean>()

  private val startPause = RestartPause()
  // Lets only one start attempt run at a time. It is reset when the attempt ends or when
  // suspendFeed runs.
  private val starting = java.util.concurrent.atomic.AtomicBoolean()
  internal val workers = ConcurrentHashMap<ChatSavedHistory.RangeKey, Work>()
  // All three channels are conflated, so many trySend calls before a receive collapse into one
  // wake.
  internal val historyWake = Channel<Unit>(Channel.CONFLATED)
  internal val deliveryWake = Channel<Unit>(Channel.CONFLATED)
  internal val backgroundProgress = Channel<Unit>(Channel.CONFLATED)
  // Backoff per range. An at of Long.MAX_VALUE parks a range until the network returns, a
  // selection change or force, a fallback read, or a matching head in readHeads clears it.
  private val retry = ConcurrentHashMap<ChatSavedHistory.RangeKey, Retry>()
  // When schedule last launched each key. Due ranges are served least recently served first, and
  // the map is cleared once it holds more than 64 keys.
  internal val lastServed = ConcurrentHashMap<ChatSavedHistory.RangeKey, Long>()
  // Lets one readHeads pass run at a time. readHeads, settle and nextHistoryWake also treat it
  // being locked as "inventory in progress".
  private val inventoryMutex = Mutex()
  // Serialises persisting a frame's cursor with readHeads' snapshot of owed heads and settle
  // cursor. A frame therefore lands either wholly in the current pass or wholly after it.
  private val feedPersistence = Mutex()

  // Guards owedHeads, rescanPending and nextReconcile together.
  private val headLock = Any()
  // Heads owed a reconcile, kept in insertion order. Once more than 200 would be held, the set is
  // dropped in favour of a full rescan.
  private val owedHeads = linkedSetOf<String>()
  // One selected read and two background reads may fetch at once. This is separate from
  // launchRead's limit on how many workers may exist.
  internal val selectedSlot = Semaphore(1)
  internal val backgroundSlots = Semaphore(2)
  @Volatile
  internal var networkAvailable = networkAvailable
  // Starts true, so the first readHeads pass asks savedCopies with a null set, which covers every
  // saved copy.
  private var rescanPending = true
  // Lowercase ids that name the selected conversation: its target, and after a read also its copy,
  // shared and space ids. schedule uses them to read alias ranges as the selected key.
  @Volatile private var selectedAliases: Set<String> = emptySet()
  @Volatile private var warmTargets: List<ChatSavedHistory.RangeKey> = emptyList()
  // Account and origin joined by a newline. The companion functions build the same string to find
  // a running coordinator.
  private val registryKey = "$account\n${api.server.origin}"
  internal val sync: ConversationSync = api.conversationSync(account)
  @Volatile internal var selected: ChatSavedHistory.RangeKey? = null

  internal var sidebarVersion: Long? = null

  init {
    // One coordinator per account and origin: a background coordinator yields to an
    // active one, otherwise the previous one is stopped and replaced.
    synchronized(registry) {
      val coordinator = registry[registryKey]?.get()
      if (background && coordinator != null && coordinator.job.isActive) {
        // Cancelling its own job makes start complete leaseReady with false at once. This
        // coordinator never registers its lease with the store.
        job.cancel()
      } else {
        // The old coordinator revokes its lease and cancels its job before this one takes the
        // registry slot.
        coordinator?.stop()
        registry[registryKey] = WeakReference(this)
        store.registerHistory(account, api.server.origin, lease)
      }
    }
    checkInvariant()
  }

  /** Whether the message that an around: range is anchored on is available, hydrating it when needed. */
  suspend fun keep(key: ChatSavedHistory.RangeKey, count: Int): Boolean {
    // The count becomes hydrate's maxPages, so it must stay within hydrate's 1..100.
    pre(key.access == ConversationOpenAccess.LIVE &&
        key.selector.startsWith("around:") && count in 1..<101) {
      "keep requires a live around: range and a count in 1..100"
    }
    // Waits for the start attempt, and returns false once the lease was refused or stopped.
    if (!leaseReady.await()) return false
    if (!running) return false
    // An around: range that is already saved counts as kept without any fetch.
    if (store.readRange(account, api.server.origin, lease, key) != null) {
      return true
    }
    val aliasId = key.selector.removePrefix("around:").lowercase()
    val parent = key.copy(selector = "")
    // Checks the saved base range (empty selector) for the message. Ids are compared against the
    // lowercased anchor id.
    val cached = read(parent)?.page
    if (cached?.messages?.any { it.id == aliasId } == true) return true
    if (!networkAvailable || !running) return false
    return try {
      // Takes a background lane. With repair false no byte reservation is drawn, and because the
      // hydration is not selected, failures are thrown here instead of being reported through
      // selectedFailed.
      backgroundSlots.withPermit {
        hydrate(key, selectedHydration = false, repair = false, maxPages = count)
      } != null
    } catch (_: ChiefError) {
      // Drops the backoff hydrate recorded for this key so later launchRead calls for it are not
      // held back.
      retry.remove(key)
      false
    }
  }

  // -- starting and stopping -------------------------------------------------------------------

  suspend fun start() {
    // A job already cancelled, for example after yielding in init, resolves waiters with false.
    if (!job.isActive) {
      leaseReady.complete(false)
      return
    }
    // A concurrent caller just waits for the attempt already under way.
    if (!starting.compareAndSet(false, true)) {
      leaseReady.await()
      return
    }
    // A deferred that ended false is replaced so this attempt can succeed. One that already holds
    // true is reused.
    if (leaseReady.isCompleted) {
      if (!leaseReady.await()) {
        leaseReady = CompletableDeferred()
      }
    }
    // Captured because a later start may replace leaseReady. This attempt always resolves its own
    // deferred.
    val attempt = leaseReady
    scope.launch {
      try {
        StartLeaseTask(this@ConversationFreshnessCoordinator, attempt).run()
      } finally {
        starting.set(false)
      }
    }.invokeOnCompletion {
      // However the task ends, including by cancellation, the attempt resolves. complete does
      // nothing if StartLeaseTask already completed it.
      attempt.complete(false)
    }
    if (attempt.await()) {
      // The wake and delivery loops start only after a successful lease.
      scope.launch(block = leaseWakeLoop())
      scope.launch(block = deliveryLoop(Ref.BooleanRef()))
    }
  }

  // Drops the feed and all child work, waits the pause RestartPause gives, then calls reconnect.
  // Because running is false by then, reconnect launches start() again.
  fun startAgain() {
    suspendFeed()
    holder.launch {
      delay(startPause.after(0L))
      if (!running) reconnect()
    }
  }

  suspend fun startLease() {
    // A refused claim or a cancelled job stops the coordinator, and stop completes leaseReady with
    // false.
    if (!store.beginHistory(account, api.server.origin, lease) || !job.isActive) {
      stop()
      return
    }
    running = true
    cursor = store.feedState(account, api.server.origin, lease)?.first
    // Without a feed, as for keepPushed's temporary coordinator, the lease is ready with no
    // connection and no release watcher.
    if (!feed) {
      leaseReady.complete(true)
      return
    }
    reconnect()
    leaseReady.complete(true)
    // Runs until the scope is cancelled. If finishHistory then reports the claim was not held, all
    // heads are marked for a full rescan and the listener hears interrupted.
    scope.launch {
      var lost = false
      try { awaitCancellation() } finally {
        // Release the history claim once the scope is cancelled.
        withContext(NonCancellable) {
          lost = !store.finishHistory(account, api.server.origin, lease)
          if (lost) synchronized(headLock) {
            rescanPending = true
            owedHeads.clear()
            historyWake.trySend(Unit)
          }
        }
        if (lost) holder.launch { announce { it.interrupted() } }
      }
    }
    // If the feed is not ready 20 seconds after start, the listener hears degraded. An exit
    // because running turned false returns Unit, so nothing is announced.
    scope.launch {
      withTimeoutOrNull(FEED_CONNECT_TIMEOUT_MS) {
        leaseReady.await()
        while (running && !feedReady) delay(250)
      } ?: run { if (running && !feedReady) announce { it.degraded() } }
    }
    checkInvariant()
  }

  fun reconnect() {
    // Offline does nothing; networkChanged calls this again when the network returns.
    if (!networkAvailable) return
    // Not running means the lease is gone, so a full start is needed rather than just a new
    // stream.
    if (!running) {
      if (job.isActive) scope.launch { start() }
      return
    }
    stream?.cancel()
    // The feed counts as not ready until the new stream reports otherwise, and the progress clock
    // restarts so schedule's 65-second check begins again.
    feedReady = false
    feedProgressAt = SystemClock.elapsedRealtime()
    stream = scope.launch {
      // Tells the listener it is disconnected only if it was last told it was connected.
      announce(false)
      ReconnectLoop(this@ConversationFreshnessCoordinator, Ref.IntRef(), Ref.IntRef()).run(this)
    }
  }

  fun stop() {
    // Drop the registry entry only if it still points at this coordinator.
    registry.computeIfPresent(registryKey) { _, ref -> if (ref.get() === this) null else ref }
    // After this, store calls with this lease are expected to be refused. Completing leaseReady
    // with false releases callers waiting in keep, select, savedRoute and searchSaved.
    store.revokeHistory(account, api.server.origin, lease)
    running = false
    leaseReady.complete(false)
    job.cancel()
    // Closing the channels ends their receivers. settle sees isClosed and returns.
    deliveryWake.close()
    historyWake.close()
    backgroundProgress.close()
    workers.clear()
    val heard = listener
    if (heard != null) {
      holder.launch(Dispatchers.Main.immediate) {
        if (announced) {
          announced = false
          heard.feedConnected(false)
        }
      }
    }
    checkInvariant()
  }

  // Unlike stop, this keeps the job, the registry entry, the lease registration and the channels,
  // so start or startAgain can resume. Only child coroutines are cancelled.
  fun suspendFeed() {
    running = false
    feedReady = false
    stream = null
    job.cancelChildren()
    workers.clear()
    starting.set(false)
    val heard = listener
    if (heard != null) {
      holder.launch(Dispatchers.Main.immediate) {
        if (announced) {
          announced = false
          heard.feedConnected(false)
        }
      }
    }
    checkInvariant()
  }

  fun networkChanged(networkAvailable: Boolean) {
    val changed = this.networkAvailable != networkAvailable
    this.networkAvailable = networkAvailable
    // A repeated report of the same state changes nothing.
    if (!changed) return
    if (networkAvailable) {
      // Retries parked until the network returns become due again.
      retry.entries.removeIf { it.value.at == Long.MAX_VALUE }
      val selected = this.selected
      if (selected != null) {
        // The selection is read right away instead of waiting for the feed.
        launchRead(selected, true)
      }
      reconnect()
    } else {
      feedReady = false
      stream?.cancel()
      // Cancels every reader, selected ones included, since none can fetch offline.
      synchronized(workers) {
        for (work in workers.values) {
          work.job.cancel()
        }
        workers.clear()
      }
      scope.launch { announce(false) }
    }
    // Wakes the history actor in both cases so it recomputes its schedule.
    historyWake.trySend(Unit)
  }

  // -- the feed ----------------------------------------------------------------------------------

  // Runs `tell` on the main thread, but only while the coordinator is still running.
  suspend fun announce(tell: (ChangeFeedListener) -> Unit) {
    val heard = listener ?: return
    if (!running || !coroutineContext.isActive) return
    withContext(Dispatchers.Main.immediate) {
      if (running) tell(heard)
    }
  }

  // Tells the listener only when the connection state actually changes.
  suspend fun announce(connected: Boolean) {
    announce { heard ->
      if (announced != connected) {
        announced = connected
        heard.feedConnected(connected)
      }
    }
  }

  suspend fun change(frame: ChangeFrame, snapshotRequired: Boolean) {
    pre(ChangeFrame.isCursor(frame.cursor)) { "the signed account feed carries an exact resume coordinate" }
    val history = ChangeRoute.of(frame.entries).history
    // Either the frame or the caller can demand a snapshot. Both trigger a full rescan and a
    // snapshotRequired notice instead of changed.
    val full = frame.snapshotRequired || snapshotRequired
    val requiresReconciliation = full || history.isNotEmpty()
    feedPersistence.withLock {
      // The feed cursor is persisted before any listener is notified.
      val persisted = store.persistFeed(
        account,
        api.server.origin,
        lease,
        frame.cursor,
        requiresReconciliation,
      )
      // If the cursor cannot be saved, nothing advances: cursor stays, no heads are owed and the
      // listener is not told.
      if (!persisted) throw ChiefError(ChiefError.Code.UNAVAILABLE, "This device couldn't save conversation updates.")
      cursor = frame.cursor
      if (requiresReconciliation) {
        synchronized(headLock) {
          // For example, with 150 heads owed, a frame naming 60 more gives 210, which is over 200,
          // so the set is dropped and a full rescan runs as soon as possible.
          if (full || owedHeads.size + history.size > 200) {
            rescanPending = true
            owedHeads.clear()
            nextReconcile = 0L
          } else if (!rescanPending) {
            // The first owed head delays the pass by at least 250 ms so a burst of frames is read
            // in one pass. An existing later deadline, such as a backoff from owe, is kept. While
            // a rescan is pending, single heads are ignored because the rescan covers them.
            if (owedHeads.isEmpty()) nextReconcile = maxOf(nextReconcile, SystemClock.elapsedRealtime() + 250)
            owedHeads.addAll(history)
          }
        }
      }
    }
    if (requiresReconciliation) historyWake.trySend(Unit)
    if (full) announce { it.snapshotRequired() } else if (frame.entries.isNotEmpty()) announce { it.changed(frame) }
  }

  // Forces a full rescan on the next readHeads pass; does nothing when not running.
  fun reconcile() {
    if (!running) return
    synchronized(headLock) {
      rescanPending = true
      owedHeads.clear()
    }
    historyWake.trySend(Unit)
  }

  // Records heads owed a reconcile; a null set or more than 200 heads falls back to a full rescan.
  fun owe(ids: Set<String>?, backoff: Long) {
    synchronized(headLock) {
      pre(backoff > 0L) { "a pause before it is read again" }
      if (ids == null || owedHeads.size + ids.size > 200) { rescanPending = true; owedHeads.clear() }
      else if (!rescanPending) owedHeads += ids
      // The backoff replaces any earlier deadline, even a sooner one.
      nextReconcile = SystemClock.elapsedRealtime() + backoff
    }
  }

  // Reconciles owed conversation heads with the server and the saved history,
  // then schedules follow-up reads and publishes stale conversations.
  fun readHeads() {
    // Cheap checks before launching; the same conditions also keep nextHistoryWake from scheduling
    // a pass.
    if (!running || !networkAvailable || !feedReady || inventoryMutex.isLocked) return
    val now = SystemClock.elapsedRealtime()
    val ready = synchronized(headLock) {
      (rescanPending || owedHeads.isNotEmpty()) && now >= nextReconcile
    }
    if (!ready) return
    scope.launch {
    // Another pass may have taken the lock since the check above, in which case this one quietly
    // ends.
    if (!inventoryMutex.tryLock()) return@launch
    var scanning = false
    var owed: Set<String>? = null
    try {
      val origin = api.server.origin

      var cursor: String? = null
      // The owed set and the cursor to settle are taken under feedPersistence, so frames persisted
      // later stay owed for the next pass. A null owed set means every saved copy is checked.
      feedPersistence.withLock {
        synchronized(headLock) {
          if (rescanPending || owedHeads.isNotEmpty()) {
            scanning = true
            owed = if (rescanPending) null else owedHeads.toSet()
            rescanPending = false
            owedHeads.clear()
            nextReconcile = 0L
          }
        }
        if (scanning) {
          cursor = store.feedState(account, origin, lease)?.second
        }
      }
      if (!scanning) return@launch
      // The saved copy ids the server is asked about. With none saved, the feed settles without
      // any request.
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
        // The response must match the expected schema, projection and scope, be complete, name a
        // valid viewer and the same account (case-insensitive, by account id or viewer), and
        // return no more heads than were asked for. Any mismatch throws an unreadable error.
        if (
          schema != 1 || response["projection"]?.string != "history-v1" ||
          response["scope"]?.string != "copies" || response["complete"]?.bool != true ||
          viewer == null || responseAccount.isNullOrBlank() ||
          (!responseAccount.equals(account, true) && !viewer.equals(account, true)) ||
          heads.size > expected.size
        ) throw ChiefError.unreadable("conversation heads")
        val parsed = heads.map { ConversationHistoryHead.of(it) }
        // Every head must be one of the requested ids, and each id may appear only once.
        if (parsed.any { it.id !in expected }) {
          throw ChiefError.unreadable("conversation head identity")
        }
        if (parsed.distinctBy(ConversationHistoryHead::id).size != parsed.size) {
          throw ChiefError.unreadable("conversation head identity")
        }
        // If the store refuses the heads, the pass ends without settling the feed cursor. The
        // finally block still wakes the actor.
        if (!store.heads(account, origin, lease, parsed)) return@launch
        // Indexes each head under its id, space_id and shared_id, lowercased, so ranges keyed by
        // any alias can find it.
        val byTarget = buildMap {
          parsed.forEach { head -> listOfNotNull(head.id, head.wire["space_id"]?.string, head.wire["shared_id"]?.string).forEach { put(it.lowercase(Locale.ROOT), head) } }
        }
        // For ranges whose head came back, a parked backoff is cleared. The selected range's
        // backoff becomes due now once its head is current and beyond the head it was waiting for:
        // pendingHead 40 with a current head at 42 makes it due.
        retry.forEach { (key, token) ->
          val head = byTarget[key.target.lowercase(Locale.ROOT)] ?: return@forEach
          if (token.at == Long.MAX_VALUE) retry.remove(key, token)
          else if (
            key == selected && token.pendingHead?.let { pending -> head.current && head.target > pending } == true
          ) retry.replace(key, token, token.copy(at = SystemClock.elapsedRealtime()))
        }
        val remoteSelected = selected
        val selectedHead = remoteSelected?.target?.lowercase(Locale.ROOT)?.let { byTarget[it] }
        // A selected base range whose saved cursor is behind a current head is read at once. A
        // range with nothing saved counts as cursor -1.
        if (remoteSelected != null && remoteSelected.selector.isEmpty() && selectedHead != null && selectedHead.current) {
          val saved = store.readRange(account, origin, lease, remoteSelected)
          // The selection is checked again because it may have changed during readRange.
          if (selected == remoteSelected && (saved?.cursor ?: -1L) < selectedHead.target) {
            launchRead(remoteSelected, true)
          }
        }
        // Heads that are no longer current are published with no page, so observers drop them.
        parsed.forEach { head ->
          if (!head.current) publish(head.id, null, null, null)
        }
      }
      store.settleFeed(account, origin, lease, cursor)
      inventoryCompleted = true
      deliveryWake.trySend(Unit)
    } catch (error: ChiefError) {
      // A session-ending error stops the feed. Any other re-owes the same heads, or a full rescan
      // when owed was null, after at least 5 seconds or the server's retry-after.
      if (error.endsSession) suspendFeed()
      else owe(owed, maxOf(5_000L, error.retryAfterMillis ?: 0L))
    } catch (error: Throwable) {
      // Other failures re-owe only if this pass had taken heads: 60 seconds when Boundary.fails is
      // true, otherwise 5. The error is then rethrown.
      if (scanning) owe(owed, if (Boundary.fails(error)) 60_000L else 5_000L)
      throw error
    } finally {
      inventoryMutex.unlock()
      historyWake.trySend(Unit)
    }
    }
  }

  // -- saved ranges ------------------------------------------------------------------------------

  // Hands a committed page to the callback on the main thread while the coordinator still runs.
  suspend fun publish(id: String, discussion: String?, page: ThreadPage?, batch: ConversationHistoryBatch?) {
    if (running && currentCoroutineContext().isActive) withContext(Dispatchers.Main.immediate) { committed(id, discussion, page, batch) }
  }

  suspend fun select(key: RangeKey, force: Boolean): Paint? {
    if (!leaseReady.await() || !running || !currentCoroutineContext().isActive) return null
    // On a switch, aliases shrink to the bare target until a saved range or a fetch adds more.
    val oldKey = selected; selected = key; if (oldKey != key) selectedAliases = setOf(key.target.lowercase())
    // Switching cancels the old selection's running work.
    oldKey?.takeIf { it != key }?.let { workers.remove(it)?.job?.cancel() }
    // Switching or forcing clears a parked backoff for this key and the once-only NOT_FOUND
    // reconcile.
    if (oldKey != key || force) { retry[key]?.takeIf { it.at == Long.MAX_VALUE }?.let { retry.remove(key, it) }; reconciledMissingSelection = null }
    // Saved content is read first; a network read is launched behind it when needed.
    val saved = read(key); if (selected != key || !running) return null
    saved?.let { paint ->
      val live = listOfNotNull(key.target, paint.range.copy, paint.range.shared, paint.range.space).map { it.lowercase() }.toSet()
      selectedAliases = live
      // Speculative readers of another alias of the same conversation, discussion and access are
      // cancelled so they do not duplicate the selected read.
      workers.entries.forEach { (jobKey, work) ->
        if (jobKey != key && !work.selected && jobKey.discussion == key.discussion && jobKey.access == key.access && jobKey.target.lowercase() in live) {
          if (workers.remove(jobKey, work)) work.job.cancel()
        }
      }
    }
    // Only the first saved paint flips usable and wakes the history actor.
    if (saved != null && !usable) { usable = true; historyWake.trySend(Unit) }
    // Read again unless the saved range is confirmed and no refresh is forced.
    if (saved == null || !saved.confirmed || force) launchRead(key, true)
    return saved
  }

  // Queues up to 32 distinct supported targets as live ranges for the history actor to warm.
  fun warm(targets: List<String>) {
    // Background coordinators never warm ranges.
    if (background) return
    warmTargets = targets
      .filter { ConversationOpen.supportsTarget(it) }
      .distinct()
      .take(32)
      .map { RangeKey(it, "", ConversationOpenAccess.LIVE) }
    // Wakes the history actor without suspending.
    historyWake.trySend(Unit)
  }

  // Null until the lease is ready and while not running; otherwise the stored range as the store
  // returns it.
  suspend fun savedRoute(key: RangeKey): ChatSavedHistory.Range? =
    if (!leaseReady.await() || !running) null
    else store.readRange(account, api.server.origin, lease, key)

  // Searches saved history once the lease is ready; returns no matches when not running.
  suspend fun searchSaved(query: String, target: String?, discussion: String?, incarnation: String?): ChatSavedHistory.SearchMatches {
    if (!leaseReady.await() || !running) return ChatSavedHistory.SearchMatches()
    return store.search(account, api.server.origin, lease, query, target, discussion, incarnation)
      .takeIf { running } ?: ChatSavedHistory.SearchMatches()
  }

  suspend fun read(key: ChatSavedHistory.RangeKey): Paint? {
    val base = store.readRange(
      account,
      api.server.origin,
      lease,
      key,
      true
    ) ?: return null
    // Retained ranges always count as confirmed. A live range counts only while online, with the
    // feed ready and announced connected, and only if its cursor reaches both the known head and
    // its own target: cursor 12, head 12, target 10 is confirmed. An unknown head is not.
    val quiet = if (key.access == ConversationOpenAccess.RETAINED) {
      true
    } else if (!networkAvailable || !feedReady || !announced) {
      false
    } else {
      store.knownHead(account, api.server.origin, lease, base.copy, base.space)?.let { head ->
        base.cursor >= maxOf(head, base.target)
      } == true
    }
    // Builds the page on the Default dispatcher rather than the IO scope.
    val page = withContext(Dispatchers.Default) { readSavedPage(base) }
    return Paint(base, page, quiet)
  }

  fun launchRead(key: ChatSavedHistory.RangeKey, selected: Boolean) {
    if (!running || !networkAvailable) return
    val entry = retry[key]
    // A backoff not yet due holds the read back, and a parked one (Long.MAX_VALUE) holds it until
    // cleared.
    if ((entry?.at ?: 0L) > SystemClock.elapsedRealtime()) return
    // Started lazily so a rejected job never runs; it is only cancelled.
    val job = scope.launch(start = CoroutineStart.LAZY) { readNext(this, selected, key) }
    var accepted = false
    synchronized(workers) {
      val current = workers[key]
      // A selected read may replace a speculative one for the same key; new keys
      // are admitted only while fewer than 3 (selected) or 2 (speculative) readers run.
      if ((current == null || (selected && !current.selected)) &&
        (current != null || workers.size < if (selected) 3 else 2)
      ) {
        workers[key] = Work(job, selected)
        // For example, with two speculative readers running, a selected read of a new key is
        // admitted (2 < 3), while a third speculative one is not. When a selected read replaces a
        // speculative one for the same key, the old job is cancelled.
        current?.job?.cancel()
        accepted = true
      }
    }
    if (accepted) job.start() else job.cancel()
    checkInvariant()
  }

  private suspend fun readNext(
    scope: CoroutineScope,
    selectedWork: Boolean,
    mapKey: ChatSavedHistory.RangeKey
  ) {
    // Selected reads use the single selected lane. Background reads use the two-permit lane and,
    // through repair, draw on the byte budget.
    val gate = if (selectedWork) selectedSlot else backgroundSlots
    try {
      gate.acquire()
      try {
        hydrate(mapKey, selectedWork, !selectedWork)
      } finally {
        gate.release()
      }
    } finally {
      // Removes the entry only while it still holds this job, then wakes the actor to schedule the
      // next read.
      workers.remove(mapKey, Work(scope.coroutineContext.job, selectedWork))
      historyWake.trySend(Unit)
    }
  }

  // Does nothing unless the key is the current selection; then clears it and cancels its reader.
  fun dismiss(key: ChatSavedHistory.RangeKey) {
    if (selected != key) return
    selected = null
    selectedAliases = emptySet()
    workers.remove(key)?.job?.cancel()
  }

  suspend fun hydrate(
    key: RangeKey,
    selectedHydration: Boolean,
    repair: Boolean,
    maxPages: Int = 100,
  ): Paint? {
    pre(maxPages in 1..100) { "maxPages must be within 1..100" }
    // An empty discussion is requested as main.
    val requestDiscussion = key.discussion.takeIf { it.isNotEmpty() } ?: "main"
    var replaceIncompatible = false
    var lastFailure: ChiefError? = null
    try {
      // One pass fetches at most eight pages.
      repeat(8) {
        currentCoroutineContext().ensureActive()
        if (!running || !networkAvailable) return null
        // No admission token from the store means this pass stops without fetching.
        val token = store.admission(account, api.server.origin, lease) ?: return null
        val stored = store.readRange(account, api.server.origin, lease, key)
        // Only plain live ranges resume from saved state. Selector ranges, other access modes and
        // ranges being replaced are fetched fresh from the target.
        val existing = stored
          ?.takeUnless { replaceIncompatible || key.selector.isNotEmpty() ||
            key.access != ConversationOpenAccess.LIVE }
        val expectedStart = existing?.let {
          store.replayStart(account, api.server.origin, lease, it)
        }
        // Repair reads need a budget grant; with the budget spent, hydrate returns null and
        // schedule tries again later.
        val reservation = if (repair) reserve() ?: return null else null
        val fetched = try {
          conversationHistory(
            api.chat,
            existing?.copy ?: key.target,
            account,
            requestDiscussion,
            key.access,
            page = key.selector.removePrefix("page:").takeIf { key.selector.startsWith("page:") },
            around = key.selector.removePrefix("around:").takeIf { key.selector.startsWith("around:") },
            after = expectedStart,
            incarnation = existing?.incarnation,
            thread = existing?.space,
            limit = maxPages,
            maxBytes = reservation?.bytes ?: (17 * 1024 * 1024),
          )
        } catch (failure: ChiefError) {
          // A changed binding drops the stored incarnation and refetches from scratch.
          if (existing != null && failure.reason == "history_binding_changed") {
            store.removeIncarnation(account, api.server.origin, lease, existing)
            if (selectedHydration) {
              publish(existing.copy, key.discussion, null, null)
            }
            replaceIncompatible = true
            // Retries in the next of the eight iterations without the stored incarnation.
            return@repeat
          }
          throw failure
        }
        // Returns the unused part of the grant to the current window.
        reservation?.let { settle(it, fetched.receivedBytes) }
        val incoming = try {
          // An incremental batch older than the saved cursor cannot advance the range, so the
          // saved canonical content is kept.
          if (!fetched.batch.snapshot && stored != null && fetched.batch.cursor < stored.cursor) {
            stored.canonical
          } else {
            fetched.batch.canonical(stored?.canonical)
          }
        } catch (failure: ChiefError) {
          // Incremental content that cannot be merged is fetched again as a replacement.
          if (existing != null && !fetched.batch.snapshot && failure.code == ChiefError.Code.UNREADABLE) {
            replaceIncompatible = true
            return@repeat
          }
          throw failure
        }
        if (!running) return null
        if (!store.commitRange(account, api.server.origin, lease, key, stored, fetched, incoming,
            token, replaceIncompatible, selected)) {
          if (currentCoroutineContext().isActive) {
            retry[key] = Retry(SystemClock.elapsedRealtime() + 5_000)
          }
          return null
        }
        committedPages++
        val painted = read(key) ?: return null
        // Confirmed only when no further pages or pending history remain and the saved cursor
        // reached the history head.
        val repainted = painted.copy(
          confirmed = !fetched.batch.more && !fetched.pending &&
            painted.range.cursor >= fetched.historyHead,
          fetched = true,
        )
        // Only the selected base range updates aliases and publishes the page with its batch.
        if (selectedHydration && key.selector.isEmpty()) {
          if (key == selected) {
            usable = true
            selectedAliases = listOfNotNull(key.target, fetched.copy, fetched.shared, fetched.space)
              .map { it.lowercase(Locale.ROOT) }.toSet()
          }
          publish(fetched.copy, key.discussion, repainted.page, fetched.batch)
        }
        // A current shared conversation whose head is not yet known triggers a rescan, and
        // delivery is woken either way.
        if (fetched.current && fetched.shared != null) {
          if (store.knownHead(account, api.server.origin, lease, fetched.copy, fetched.space) == null) {
            reconcile()
          }
          deliveryWake.trySend(Unit)
        }
        if (!fetched.batch.more) {
          if (fetched.pending) {
            // Progress resets attempts to 1; otherwise they grow up to 5. A selected non-repair
            // read waits 500, 1000, 2000, 4000, then 5000 ms; others always wait 5000. pendingHead
            // lets readHeads make it due early.
            val attempts = if (stored == null || painted.range.cursor > stored.cursor) 1
            else minOf(((retry[key]?.attempts ?: 0) + 1), 5)
            val delay = if (!repair && key == selected) {
              minOf(5_000L, 500L shl (attempts - 1))
            } else 5_000L
            retry[key] = Retry(SystemClock.elapsedRealtime() + delay, fetched.historyHead,
              attempts)
          } else {
            retry.remove(key)
          }
          return repainted
        }
        // More pages follow, so the replace flag resets and the loop yields. If all eight
        // iterations end with more pages, the function returns null without a backoff.
        replaceIncompatible = false
        yield()
      }
    } catch (failure: ChiefError) {
      lastFailure = failure
    } catch (failure: Throwable) {
      if (Boundary.fails(failure)) {
        // Boundary failures back off from 2 seconds, doubling per attempt up to six attempts and
        // capped at 60 seconds: 2, 4, 8, 16, 32, then 60. The error is rethrown.
        val attempts = minOf((retry[key]?.attempts ?: 0) + 1, 6)
        retry[key] = Retry(SystemClock.elapsedRealtime() + minOf(60_000L, 2_000L shl (attempts - 1)),
          attempts = attempts)
        if (selectedHydration && key == selected && running) {
          withContext(Dispatchers.Main.immediate) { notifyUnreadable(key) }
        }
      }
      throw failure
    }
    val failure = lastFailure ?: return null
    currentCoroutineContext().ensureActive()
    if (failure.isTransient) {
      val now = SystemClock.elapsedRealtime()
      val base = maxOf(5_000L, failure.retryAfterMillis ?: 0L)
      // Transient errors wait at least 5 seconds or the server's retry-after. The sum is clamped
      // so it cannot overflow or reach the parked value Long.MAX_VALUE.
      retry[key] = Retry(now + base.coerceAtMost(Long.MAX_VALUE - 1 - now))
    } else if (selectedHydration) {
      // A lasting error on a selected read parks the range. A lasting error on a background read
      // leaves no backoff.
      retry[key] = Retry(Long.MAX_VALUE)
    }
    // Above 128 entries, one backoff is dropped, chosen from those not selected, not warm and not
    // running.
    if (retry.size > 128) {
      retry.keys.firstOrNull {
        it != selected && it !in warmTargets && !workers.containsKey(it)
      }?.let { retry.remove(it) }
    }
    withContext(Dispatchers.Main.immediate) { notifySelectedFailed(selectedHydration, key, failure) }
    if (failure.endsSession) {
      suspendFeed()
    } else if (failure.code == ChiefError.Code.NOT_FOUND && !repair && key == selected &&
      reconciledMissingSelection != key) {
      // Reconcile only once per missing selection.
      reconciledMissingSelection = key
      reconcile()
    }
    // Only non-selected hydration surfaces the failure to the caller. Selected hydration
    // reports it through selectedFailed and returns null.
    if (!selectedHydration) throw failure
    return null
  }

  // -- the history actor's pass ------------------------------------------------------------------

  suspend fun schedule() {
    if (!running || !networkAvailable) return
    val current = selected
    val observed = SystemClock.elapsedRealtime()
    if (!background && current != null) {
      // With a range selected, 65 seconds without feed progress forces a new connection.
      if (observed - feedProgressAt >= 65_000) reconnect()
      // Without a ready feed, fall back to reading the selected range at most once a minute.
      if (!feedReady && current.selector.isEmpty() && observed >= nextDegradedRead) {
        nextDegradedRead = observed + 60_000
        // Drop an indefinite backoff so the fallback read is not blocked by it.
        retry[current]?.takeIf { it.at == Long.MAX_VALUE }?.let { retry.remove(current, it) }
        launchRead(current, true)
      }
    }
    // A backoff on the selection is retried; launchRead itself skips it until it is due.
    if (current != null && retry.containsKey(current)) launchRead(current, true)
    // Due ranges and warm reads need a ready feed.
    if (!feedReady) return
    val dueRanges = store.dueRanges(account, api.server.origin, lease)
    for ((rangeKey, _) in dueRanges.sortedBy { lastServed[it.first] ?: 0L }) {
      var key = rangeKey
      // A due range whose target is an alias of the selected discussion is read as the selected key.
      if (current != null) {
        val alias = if (current.selector.isEmpty() &&
          current.discussion == key.discussion &&
          key.target.lowercase(Locale.ROOT) in selectedAliases
        ) current else null
        if (alias != null) key = alias
      }
      val entry = retry[key]
      // A range is launched only when its backoff is due, no reader holds it, and it is either the
      // selection or the byte budget is open.
      if ((entry?.at ?: 0L) <= observed && !workers.containsKey(key) &&
        (key == current || speculativeAfter(observed) <= observed)
      ) {
        lastServed[key] = observed
        launchRead(key, key == current)
      }
    }
    // Warm reads need a foreground coordinator that has shown saved content, fewer than 2 readers
    // and a passed warm deadline. The deadline is zeroed first, so if no target is found the next
    // pass can try again.
    if (!background && usable && workers.size < 2 && observed >= nextWarmRead) {
      nextWarmRead = 0L
      val eligibleTargets = store.eligibleLatestTargets(account, api.server.origin, lease)
      // Start at most one warm read per schedule pass.
      val warm = warmTargets
        .firstOrNull { target ->
          target != current && !workers.containsKey(target) &&
            (retry[target]?.at ?: 0L) <= observed &&
            target.target.lowercase(Locale.ROOT) !in eligibleTargets
        }
      if (warm != null) {
        val speculativeAt = speculativeAfter(observed)
        if (speculativeAt <= observed) launchRead(warm, false)
        // The next warm read waits at least 2 seconds, or until the byte budget reopens if that is
        // later.
        nextWarmRead = maxOf(observed + 2_000, speculativeAt)
      }
    }
    // Bounds the map; clearing it only resets the least-recently-served ordering.
    if (lastServed.size > 64) lastServed.clear()
  }

  /** Delay until the next history wake, or null when offline or nothing is due. */
  fun nextHistoryWake(): Long? {
    if (!networkAvailable) return null
    val observed = SystemClock.elapsedRealtime()
    // Only backoffs still in the future and not parked count; non-selected ones count only while
    // the feed is ready.
    val readyRetry = retry.entries.asSequence()
      .filter { (key, entry) ->
        entry.at > observed && entry.at != Long.MAX_VALUE && (key == selected || feedReady)
      }
      .map { (_, entry) -> entry.at - observed }
      .minOrNull()
    // The delay until the next readHeads pass, at least 1 ms, counted only while the feed is ready
    // and no pass is running.
    val reconnect = synchronized(headLock) {
      if (feedReady && !inventoryMutex.isLocked && (rescanPending || owedHeads.isNotEmpty())) {
        (nextReconcile - observed).coerceAtLeast(1L)
      } else {
        null
      }
    }
    val backgroundRead = (nextWarmRead - observed).takeIf { feedReady && it > 0L }
    val speculativeRead = speculativeAfter(observed).minus(observed).takeIf { feedReady && it > 0L }
    // Keeps the actor waking for the 65-second feed progress check while a range is selected.
    val degradedTimeout = (feedProgressAt + 65_000 - observed)
      .coerceAtLeast(1L)
      .takeIf { !background && selected != null }
    val fallback = (nextDegradedRead - observed).coerceAtLeast(1L)
      .takeIf { !background && !feedReady && selected?.selector?.isEmpty() == true }
    return listOfNotNull(
      readyRetry,
      reconnect,
      backgroundRead,
      speculativeRead,
      degradedTimeout,
      fallback
    ).minOrNull()
  }

  // Open while spent bytes are at most 2_080_768, which is TWO_MIB minus MINIMUM_PAGE_BYTES, the
  // point where reserve could still grant a page. Otherwise it waits until the window renews: with
  // 2_090_000 spent, the result is budgetBegan + 60 000.
  fun speculativeAfter(observed: Long): Long = synchronized(this) {
    if (spentBytes <= 2_080_768) observed else maxOf(observed, budgetBegan + 60_000)
  }

  /**
   * Waits for background progress until no due range is left that is not parked,
   * the coordinator stops, or the progress channel closes. The timeout is an outer
   * bound; the result tells whether more pages were committed meanwhile.
   */
  suspend fun settle(): Boolean {
    val baseline = committedPages

    withTimeoutOrNull(PROGRESS_TIMEOUT_MILLIS) {
      // A stopped coordinator reports only what was already committed.
      if (!running || !currentCoroutineContext().isActive) return@withTimeoutOrNull Unit

      do {
        // Each progress signal re-checks whether inventory, readers or unparked due ranges remain.
        if (backgroundProgress.receiveCatching().isClosed) return@withTimeoutOrNull Unit
      } while (
        (
          !inventoryCompleted ||
            workers.isNotEmpty() ||
            inventoryMutex.isLocked ||
            store.dueRanges(account, api.server.origin, lease).any { (dueKey, _) ->
              retry[dueKey]?.at != Long.MAX_VALUE
            }
          ) &&
        running &&
        currentCoroutineContext().isActive
      )
    }

    return committedPages > baseline
  }

  private fun checkInvariant() {
    // launchRead admits at most 3 workers, so the map never holds more.
    invariant(workers.size <= TWO_LANES_AND_RESERVE, ::invariantLabel)
  }

  private fun invariantLabel(): String = "two background lanes and one selected reserve"

  // Grants up to 1 MiB per page out of a 2 MiB budget that renews every minute.
  private fun reserve(): Reservation? = synchronized(this) {
    val began = SystemClock.elapsedRealtime()
    if (budgetBegan == 0L || began - budgetBegan >= 60_000L) {
      budgetBegan = began
      spentBytes = 0
    }

    val available = minOf(ONE_MIB, TWO_MIB - spentBytes)
    if (available < MINIMUM_PAGE_BYTES) return@synchronized null

    spentBytes += available
    Reservation(budgetBegan, available)
  }

  private fun settle(reservation: Reservation, actualBytes: Int) {
    synchronized(this) {
      // A window that has renewed already reset spentBytes, so a stale refund is ignored.
      if (budgetBegan == reservation.started) {
        spentBytes -= reservation.bytes - actualBytes
      }
    }
  }

  companion object {
    private const val TWO_LANES_AND_RESERVE = 3
    private const val TWO_MIB = 2 * 1024 * 1024
    private const val ONE_MIB = 1024 * 1024
    private const val MINIMUM_PAGE_BYTES = 16 * 1024
    private const val PROGRESS_TIMEOUT_MILLIS = 12_000L
    /** How long the feed may take to connect before the listener hears it is degraded. */
    private const val FEED_CONNECT_TIMEOUT_MS = 20_000L

    /**
     * Weak references, so a coordinator nothing else holds does not stay alive through the
     * registry.
     */
    private val registry: ConcurrentHashMap<String, WeakReference<ConversationFreshnessCoordinator>> = ConcurrentHashMap()

    /** The delay after [failures] failures: one second, doubling with each further failure, capped at thirty. */
    fun backoff(failures: Int): Long {
      pre(failures >= 0) { "a count of failures" }
      // For example, 0 or 1 failures give 1 s, 3 give 4 s, and 6 or more give 32 s capped to 30 s.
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
      // Only a signed-in user whose session serves the current credential is settled.
      val account = session.userId?.takeIf { session.serves(app.tokens.credential) } ?: return false
      val client = session.places
      // A running coordinator reconciles instead, and false is returned since nothing was settled
      // here.
      registry[account + "\n" + client.server.origin]?.get()?.takeIf { it.job.isActive }?.let {
        it.reconcile()
        return false
      }
      // The coordinator's job becomes a child of the caller's, so cancelling the caller cancels
      // it.
      val scope = CoroutineScope(coroutineContext)
      val history = ChatSavedHistory(File(app.filesDir, "chat-reading"))
      val coordinator = ConversationFreshnessCoordinator(
        client, account, history, scope, background = true, committed = ::backgroundTemporary,
      )
      // Returns whether any pages were committed while settling. stop always runs, releasing the
      // lease.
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
      // Only the same account, case-insensitive, on the same server is kept.
      if (!userId.equals(account, ignoreCase = true) || client.server.origin != origin) {
        return false
      }
      // The around: key in the main window for the given window, kept for up to 20 pages.
      val key = ChatSavedHistory.RangeKey(
        target,
        ConversationOpen.mainWindow(window).orEmpty(),
        ConversationOpenAccess.LIVE,
        "around:$messageId",
      )
      registry[userId + "\n" + client.server.origin]?.get()?.takeIf { it.job.isActive }?.let {
        return it.keep(key, 20)
      }
      val scope = CoroutineScope(coroutineContext)
      val history = ChatSavedHistory(File(app.filesDir, "chat-reading"))
      val coordinator = ConversationFreshnessCoordinator(
        client, userId, history, scope, background = true, feed = false, committed = ::keepPushedTemporary,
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
