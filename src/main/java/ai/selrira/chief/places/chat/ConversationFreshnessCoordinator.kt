package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ConversationOpenAccess
import ai.selrira.chief.client.places.ConversationSync
import ai.selrira.chief.contract.RestartPause
import ai.selrira.chief.contract.pre
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class ConversationFreshnessCoordinator(
  private val api: ChiefApi,
  private val account: String,
  private val store: ChatSavedHistory,
  parent: CoroutineScope,
  private val background: Boolean = false,
  private val listener: ChangeFeedListener? = null,
  networkAvailable: Boolean = true,
  private val feed: Boolean = true,
  private val selectedFailed: (ChatSavedHistory.RangeKey, ChiefError) -> Unit = { _, _ -> },
  private val committed: (
    ChatServerConversationPage, ConversationFreshnessRefresh, Int, Int,
    ConversationSidebarSnapshot?,
  ) -> Unit,
) {
  @Volatile private var announced = false
  private var budgetBegan = 0L
  @Volatile private var committedPages = 0
  @Volatile private var cursor: String? = null
  @Volatile private var feedProgressAt = 0L
  @Volatile private var feedReady = false
  @Volatile private var inventoryCompleted = false
  private var nextDegradedRead = 0L
  private var nextReconcile = 0L
  @Volatile private var nextWarmRead = 0L
  @Volatile private var reconciledMissingSelection: ChatSavedHistory.RangeKey? = null
  @Volatile private var running = false
  private var spentBytes = 0
  private var stream: Job? = null
  @Volatile private var usable = false

  private val lease = UUID.randomUUID().toString()
  private val holder = parent
  // The job is a child of the parent's job, so cancelling the parent stops every worker. As a
  // supervisor, one failed worker does not cancel its siblings.
  private val job: CompletableJob = SupervisorJob(parent.coroutineContext[Job])
  private val scope = CoroutineScope(parent.coroutineContext + job + Dispatchers.IO)
  @Volatile
  private var leaseReady = CompletableDeferred<Boolean>()

  private val startPause = RestartPause()
  private val starting = java.util.concurrent.atomic.AtomicBoolean()
  private val workers = ConcurrentHashMap<ChatSavedHistory.RangeKey, Job>()
  // Conflated, so many wake signals collapse into one pending wake.
  private val historyWake = Channel<Unit>(Channel.CONFLATED)
  private val deliveryWake = Channel<Unit>(Channel.CONFLATED)
  private val backgroundProgress = Channel<Unit>(Channel.CONFLATED)
  private val retry = ConcurrentHashMap<ChatSavedHistory.RangeKey, RangeRetryBackoff>()
  private val lastServed = ConcurrentHashMap<ChatSavedHistory.RangeKey, ChatServedAnchor>()
  private val inventoryMutex = Mutex()
  private val feedPersistence = Mutex()

  private val headLock = Any()
  private val owedHeads = linkedSetOf<String>()
  private val selectedSlot = Semaphore(1)
  private val backgroundSlots = Semaphore(2)
  @Volatile
  private var networkAvailable = networkAvailable
  private var rescanPending = true
  @Volatile private var selectedAliases: Set<String> = emptySet()
  @Volatile private var warmTargets: List<ChatSavedHistory.RangeKey> = emptyList()
  // Joins the account and origin with a newline, giving one registry entry per pair.
  private val registryKey = "$account\n${api.server.origin}"
  private val sync: ConversationSync = api.conversationSync(account)
  @Volatile private var selected: ChatSavedHistory.RangeKey? = null

  private var sidebarVersion: Long? = null

  init {
    // One coordinator per account and origin: a background coordinator yields to an
    // active one, otherwise the previous one is stopped and replaced.
    synchronized(registry) {
      val coordinator = registry[registryKey]?.get()
      // A background coordinator whose account and origin already have a live one cancels its own
      // job and stays unregistered, so it never takes over the store lease.
      if (background && coordinator != null && coordinator.job.isActive) {
        job.cancel()
      } else {
        coordinator?.stop()
        registry[registryKey] = WeakReference(this)
        store.registerHistory(account, api.server.origin, lease)
      }
    }
    checkInvariant()
  }

  /** Whether the message that an around: range is anchored on is available, hydrating it when needed. */
  suspend fun keep(key: ChatSavedHistory.RangeKey, count: Int): Boolean {
    pre(key.access == ConversationOpenAccess.LIVE &&
        key.selector.startsWith("around:") && count in 1..<101) {
      "keep requires a live around: range and a count in 1..100"
    }
    if (!leaseReady.await()) return false
    if (!running) return false
    if (store.readRange(account, api.server.origin, lease, key) != null) {
      return true
    }
    // Message ids are compared lowercased, so "around:ABC" matches a cached message with id "abc".
    val aliasId = key.selector.removePrefix("around:").lowercase()
    // The same range with an empty selector is the parent page, which may already hold the anchor.
    val parent = key.copy(selector = "")
    val cached = read(parent)?.page
    if (cached?.messages?.any { it.id == aliasId } == true) return true
    // Checked again because running can change while the calls above suspend.
    if (!networkAvailable || !running) return false
    return try {
      // Borrows one of the two background permits rather than the single selected slot.
      backgroundSlots.withPermit {
        hydrate(key, refresh = false, burst = count)
      } != null
    } catch (_: ChiefError) {
      // A failed hydration drops the key's retry backoff and reports false instead of throwing.
      retry.remove(key)
      false
    }
  }

  companion object {
    /**
     * Weak references let a replaced coordinator be collected. A cleared entry counts as no
     * coordinator.
     */
    private val registry: ConcurrentHashMap<String, WeakReference<ConversationFreshnessCoordinator>> = ConcurrentHashMap()
  }
}
