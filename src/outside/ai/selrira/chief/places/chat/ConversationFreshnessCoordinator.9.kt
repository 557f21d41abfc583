/*
 * Coordinates background refreshes of saved chat history. Workers are tracked per range key, retry
 * state is kept per key, and a progress channel signals each time background work advances.
 * settle() waits on that channel until the inventory is done, no worker or inventory lock remains,
 * and every due range is parked. It then reports whether committed pages grew. A byte budget,
 * guarded by the instance lock, grants page reservations and takes back unused bytes later.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.contract.invariant
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

class ConversationFreshnessCoordinator(
  private val api: ChiefApi,
  private val account: String,
  private val store: ChatSavedHistory,
  private val lease: String,
  private val scope: CoroutineScope,
) {
  private companion object {
    const val TWO_LANES_AND_RESERVE = 3
    const val TWO_MIB = 2 * 1024 * 1024
    const val ONE_MIB = 1024 * 1024
    const val MINIMUM_PAGE_BYTES = 16 * 1024
    const val PROGRESS_TIMEOUT_MILLIS = 12_000L
  }

  private data class Reservation(val started: Long, val bytes: Int)

  private val inventoryMutex = Mutex()
  private val backgroundProgress = Channel<Unit>(Channel.BUFFERED)
  private val workers = ConcurrentHashMap<ChatSavedHistory.RangeKey, Job>()
  private val retry = ConcurrentHashMap<ChatSavedHistory.RangeKey, Retry>()

  @Volatile private var committedPages = 0
  @Volatile private var inventoryCompleted = false
  @Volatile private var running = false
  private var budgetBegan = 0L

  private var spentBytes = 0

  /**
   * Waits for background progress until no due range is left that is not parked,
   * the coordinator stops, or the progress channel closes. The timeout is an outer
   * bound; the result tells whether more pages were committed meanwhile.
   */
  suspend fun settle(): Boolean {
    // The count is captured before waiting, so the result compares against the count at entry.
    val baseline = committedPages

    withTimeoutOrNull(PROGRESS_TIMEOUT_MILLIS) {
      if (!running || !currentCoroutineContext().isActive) return@withTimeoutOrNull Unit

      // Each pass consumes one progress signal first, so the conditions are rechecked only after a
      // background step reports. A due range counts as parked only when its retry time is
      // Long.MAX_VALUE.
      do {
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

  private fun boundedWindowLabel(): String = "a bounded window"

  private fun checkInvariant() {
    invariant(workers.size <= TWO_LANES_AND_RESERVE, ::invariantLabel)
  }

  private fun invariantLabel(): String = "two background lanes and one selected reserve"

  // Grants up to 1 MiB per page out of a 2 MiB budget that renews every minute.
  private fun reserve(): Reservation? = synchronized(this) {
    val began = SystemClock.elapsedRealtime()
    // A zero start means no window has begun yet. A window older than 60 seconds is replaced and
    // its spending cleared.
    if (budgetBegan == 0L || began - budgetBegan >= 60_000L) {
      budgetBegan = began
      spentBytes = 0
    }

    // With 1.5 MiB spent, 512 KiB is granted. With 2 MiB minus 8 KiB spent, only 8 KiB is left,
    // which is below the 16 KiB floor, so null is returned.
    val available = minOf(ONE_MIB, TWO_MIB - spentBytes)
    if (available < MINIMUM_PAGE_BYTES) return@synchronized null

    // The whole grant is charged up front, and the unused part is handed back through
    // settle(reservation, actualBytes).
    spentBytes += available
    Reservation(budgetBegan, available)
  }

  private fun settle(reservation: Reservation, actualBytes: Int) {
    synchronized(this) {
      // The refund applies only within the same window, because a reset already cleared
      // spentBytes. For example, reserving 1 MiB and using 300 KiB returns 724 KiB.
      if (budgetBegan == reservation.started) {
        spentBytes -= reservation.bytes - actualBytes
      }
    }
  }
}
