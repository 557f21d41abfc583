package ai.selrira.chief.shell

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.places.SpaceCounts
import ai.selrira.chief.client.places.stream
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.sync.SyncEngine

import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.math.min

import kotlinx.serialization.json.JsonObject

/**
 * Place badges read counts already on device or from the server.
 * The stream compares cursors and collects at most one page per visit,
 * and each account keeps its own cursor in the store.
 */
class PlaceCounts(private val prefs: SharedPreferences?) {
  var counts: ShellCounts by mutableStateOf(ShellCounts())
    private set

  /** How the last stream read failed. */
  var failure: ChiefError? by mutableStateOf(null)
    private set

  private var account: String? = null

  /** A retention rejection we already read, only for the cursor it judged. */
  private var expired: Expired? = null

  /** A mark waiting on an account to own it. */
  private var pendingSeen: String? = null

  /** Bumped by a user mark, so an in-flight follow must not overwrite it. */
  private var seenMarks = 0

  /** Cursors kept in memory when there is no preference store. */
  private val kept = mutableMapOf<String, String>()

  /** Reads the waiting counts the sync engine already keeps on device. */
  suspend fun hydrateFromSync(engine: SyncEngine) {
    val cardCounts = engine.kept("card")["__counts"] as JsonObject?
    val waitingRecord = engine.kept("waiting")["waiting"] as JsonObject?
    val waiting = (cardCounts?.get("waitingOnYou").int ?: waitingRecord?.get("count").int)
      ?.takeIf { it >= 0 }
    val spaceRecord = engine.kept("space")["__counts"] as JsonObject?
    val spacesWaiting = spaceRecord?.get("spaces")?.get("waiting").int?.takeIf { it >= 0 }
    var next = waiting?.let { counts.copy(conversations = it, waiting = it) } ?: counts
    if (spacesWaiting != null) next = next.copy(spaces = spacesWaiting)
    // Skipping an unchanged value avoids a needless state write.
    if (next != counts) counts = next
    checkInvariant()
  }

  suspend fun refresh(api: ChiefApi, account: String) {
    pre(account.isNotEmpty()) { "the counts are an account's" }
    if (this.account != account) {
      this.account = account
      // A mark made before any account existed is saved under the first account that refreshes.
      pendingSeen?.also { save(seenKey(account), it) }
    }
    pendingSeen = null
    // A user mark made while this refresh is suspended bumps seenMarks, so the stale count and
    // failure are dropped rather than overwriting the cleared Activity.
    val markedBefore = seenMarks
    try {
      val count = newInStream(api, account)
      // reset or a refresh for another account may run while suspended; this result then belongs
      // to no current account and is dropped.
      if (this.account != account) return
      if (seenMarks == markedBefore) counts = counts.copy(activity = count)
      failure = null
    } catch (e: ChiefError) {
      if (this.account != account) return
      if (seenMarks == markedBefore) failure = e
      // A rejected stream leaves Activity on its last read, never erased.
      if (e.status != 409 || e.reason != "snapshot_required") return
    }
    // A failed space read gives null and keeps the last spacesWaiting.
    val spaceCounts = spaceCounts(api)
    if (spaceCounts != null && this.account == account) {
      counts = counts.copy(spaces = spaceCounts.spacesWaiting)
    }
    checkInvariant()
  }

  /** Marks the stream seen up to [cursor] and clears Activity; it collects nothing. */
  fun streamSeen(cursor: String) {
    pre(cursor.isNotEmpty() && cursor.length <= 1000) { "a cursor the stream gave" }
    account?.let { save(seenKey(it), cursor) } ?: run { pendingSeen = cursor }
    seenMarks++
    counts = counts.copy(activity = 0)
    checkInvariant()
  }

  /** A directory read sets both conversations and waiting to its count. */
  fun directoryRead(waiting: Int) {
    pre(waiting >= 0) { "a count is not negative" }
    if (counts.conversations != waiting || counts.waiting != waiting) {
      counts = counts.copy(conversations = waiting, waiting = waiting)
    }
    checkInvariant()
    post(counts.conversations == waiting && counts.waiting == waiting) { "both count W" }
  }

  /** A queue read knows its own waiting; conversations are the directory's. */
  fun waitingRead(waiting: Int) {
    pre(waiting >= 0) { "a count is not negative" }
    counts = counts.copy(waiting = waiting)
    checkInvariant()
  }

  /** Activity never outnumbers the page a follow may collect. */
  fun streamArrived(count: Int) {
    pre(count >= 0) { "a count is not negative" }
    // For example, 95 waiting plus 10 arrived shows 100.
    counts = counts.copy(activity = min(100, counts.activity + count))
    checkInvariant()
  }

  /** Refreshes again for the current account, if there is one. */
  suspend fun reread(api: ChiefApi) {
    val known = account ?: return
    refresh(api, known)
  }

  /**
   * Saved cursors survive a reset, so each account resumes from its own read point.
   */
  fun reset() {
    counts = ShellCounts()
    failure = null
    expired = null
    account = null
    pendingSeen = null
    checkInvariant()
  }

  private suspend fun spaceCounts(api: ChiefApi): SpaceCounts? =
    try {
      api.spaces.counts()
    } catch (e: ChiefError) {
      null
    }

  /**
   * The events after this device's read point, up to one page. Starts the
   * point at the stream's first read so the following read has something
   * to compare, and remembers a retention rejection once for each cursor.
   */
  @Throws(ChiefError::class)
  private suspend fun newInStream(api: ChiefApi, account: String): Int {
    val key = seenKey(account)
    val cursor = load(key)
    if (cursor == null) {
      // The first look at a stream is no activity; it only sets the read point.
      val page = api.stream.page(limit = 1)
      // Ids over 1000 characters are not saved, the same bound streamSeen enforces. With no events
      // nothing is saved, and the next refresh looks again and still reports 0.
      val latest = page.latest ?: page.events.firstOrNull()?.id?.takeIf { it.length <= 1000 }
      latest?.let { save(key, it) }
      return 0
    }
    // The same account and cursor would only be rejected again, so the remembered error is thrown
    // without a request; a new cursor from streamSeen gets past this.
    expired?.let { if (it.account == account && it.cursor == cursor) throw it.error }
    val page = try {
      api.stream.follow(cursor, waitMs = 0, limit = 100)
    } catch (e: ChiefError) {
      // A retention rejection is remembered for this account and cursor.
      if (this.account == account && e.status == 409 && e.reason == "snapshot_required") {
        expired = Expired(account, cursor, e)
      }
      throw e
    }
    val count = min(100, page.events.size)
    check(ContractKind.POSTCONDITION, count in 0..100) { "at most a page of new events" }
    return count
  }

  /** Two accounts in one cursor would let either eat the other's events. */
  private fun seenKey(account: String) = "chief.stream.seen.${account.lowercase()}"

  private fun load(key: String): String? = prefs?.getString(key, null) ?: kept[key]

  private fun save(key: String, value: String) {
    if (prefs != null) {
      prefs.edit().putString(key, value).apply()
    } else {
      kept[key] = value
    }
  }

  private fun checkInvariant() {
    invariant(Place.entries.all { counts[it] >= 0 }) { "no count is negative" }
    invariant(pendingSeen == null || account == null) { "a seen place waits only for an account" }
  }

  private data class Expired(val account: String, val cursor: String, val error: ChiefError)
}
