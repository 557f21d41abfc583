package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Each chat's unsent draft as its own file, named by the SHA-256 of its key:
 * one conversation's broken file never takes another's draft.
 *
 * Writing is asynchronous: a put changes the draft in memory, and one writer
 * thread writes it after a quiet pause, never later than [longestMs] after the
 * first unsaved put. Writes of one draft keep the order they were put in, and
 * a file is replaced whole by a synced temp file's atomic move, so an
 * interrupted write leaves the previous copy.
 *
 * Drafts still kept in the legacy shared preferences are written to their own
 * files, and their preference keys are removed once the file holds them.
 */
internal class ChatDraftStore(
  private val folder: File,
  private val prefs: SharedPreferences,
  private val main: CoroutineScope,
  // The pause after the last put before the draft is written.
  private val quietMs: Long = 250,
  // The longest a draft waits unsaved while puts keep coming.
  private val longestMs: Long = 1_000,
) {
  /** One daemon thread writes every draft, so one draft's writes are never reordered. */
  private val writer =
    ScheduledThreadPoolExecutor(1) { runnable ->
      Thread(runnable, "chief-drafts").also {
        it.isDaemon = true
        // If the executor replaces a worker, the factory runs again and republishes the thread the
        // checks compare against.
        myThread = it
      }
    }
  /**
   * This dispatcher runs on the same single thread, so a flush is ordered with every other write.
   */
  private val writing = writer.asCoroutineDispatcher()
  private val lock = Any()

  /** The writer thread. Published by its factory before the first task runs. */
  @Volatile
  private var myThread: Thread? = null
  private val slots = HashMap<String, Slot>()

  // One listener per key: a later watch replaces the earlier one.
  private val listeners = HashMap<String, (saved: Boolean) -> Unit>()

  // True once the first load finished; until then the load itself migrates
  // the legacy drafts.
  private var loadedAll = false

  /** The keys whose draft has words. Compose state, set once the drafts are loaded. */
  var withWords: Set<String> by mutableStateOf(emptySet())
    private set

  /** A draft's latest record and the bookkeeping of its writes. */
  class Slot(
    // The latest put, or what was loaded.
    var record: ChatDraftRecord?,
    // Its own file holds this draft.
    var onDisk: Boolean = false,
    // Still present in the legacy preferences, which are only ever removed from.
    var legacy: Boolean = false,
    // Why the saved copy could not be read, when it could not. The first write
    // that replaces it moves the unreadable copy aside.
    var spoiled: String? = null,
  ) {
    // Puts so far.
    var version: Long = 0

    // The newest version written to disk.
    var durable: Long = 0

    // When the oldest unsaved put came; zero while clean. Caps the wait at longestMs.
    var firstUnsaved: Long = 0

    // When the current series of puts is written.
    var due: Long = 0

    // The scheduled write, if any.
    var timer: ScheduledFuture<*>? = null

    // Whether the last write failed; a later success tells the listener.
    var failed: Boolean = false
  }

  init {
    // For example, quietMs 250 within longestMs 1_000.
    pre(quietMs in 1..longestMs) { "a draft's write waits for the typing pause, within its longest wait" }
    // Cancelled timers leave the queue instead of waiting out their delay.
    writer.removeOnCancelPolicy = true
    // The first load runs on the writer, ahead of every write.
    writer.execute {
      try {
        loadAll()
      } catch (e: Throwable) {
        // An error outside the boundary propagates; one it contains ends only this task.
        if (!Boundary.contains(e)) throw e
      }
    }
    checkInvariant(null)
  }

  private fun loadAll() {
    pre(Thread.currentThread() === myThread) { "the first load is the writer's" }
    // The name is a function of the key, so a file whose name does not match
    // the key it holds was not written here and is not trusted.
    val candidates =
      folder.listFiles { file -> file.name.endsWith(".json") }.orEmpty().mapNotNull { file ->
        try {
          val decoded = decode(file)
          // A null from decode means the file vanished after listing.
          if (decoded != null && isDraftKey(decoded.first) && fileFor(decoded.first) == file) decoded else null
        } catch (e: ChiefError) {
          null
        }
      }
    // Files are decoded before the lock is taken, so puts do not wait on this disk read.
    synchronized(lock) {
      // A slot already made by an earlier put or read stays.
      candidates.forEach { (key, record) ->
        slots.getOrPut(key) {
          Slot(record = record, onDisk = true)
        }
      }
    }
    val legacyKeys = legacyKeys(prefs.all.keys)
    synchronized(lock) {
      // loadedAll is still false here, so slot() queues no migration of its own; the migrate call
      // below handles all of these keys.
      legacyKeys.forEach { slot(it).legacy = true }
    }
    migrate(legacyKeys)
    // From here on, each new slot with legacy entries queues its own migration.
    synchronized(lock) { loadedAll = true }
    // Derived from the slots: a file that failed to read draws no words.
    main.launch {
      // Compose state is assigned on the main scope.
      withWords = synchronized(lock) {
        slots.filterValues { it.record?.text?.isNotBlank() == true }.keys.toSet()
      }
    }
  }

  /** The record to restore when a compose view opens; null means start blank. */
  @Throws(ChiefError::class)
  fun read(key: String): ChatDraftRecord? {
    pre(isDraftKey(key)) { "a conversation's draft key" }
    // A saved copy that could not be read is an error, not a blank draft.
    val recovered = synchronized(lock) { slot(key).let { it.record to it.spoiled } }
    // A newer put wins over an unreadable copy. Only a slot with no record reports the failure.
    if (recovered.first == null) recovered.second?.let { throw ChiefError.unreadable(it) }
    return recovered.first
  }

  /** The record already in memory; unlike [read], it never reads a file. */
  fun latest(key: String): ChatDraftRecord? {
    pre(isDraftKey(key)) { "a conversation's draft key" }
    return synchronized(lock) { slots[key]?.record }
  }

  /** Latest wins, effective now, written after the typing pause. */
  fun put(
    key: String,
    record: ChatDraftRecord,
  ) {
    pre(isDraftKey(key)) { "a conversation's draft key" }
    val now = clock()
    synchronized(lock) {
      val slot = slot(key)
      slot.record = record
      slot.version += 1
      if (slot.firstUnsaved == 0L) slot.firstUnsaved = now
      // With the defaults, a series begun at t=0 and put again at t=900 is due at min(1150, 1000)
      // = 1000.
      slot.due = minOf(now + quietMs, slot.firstUnsaved + longestMs)
      // One timer per slot. Later puts only move due, and due() reschedules itself when it wakes
      // early.
      if (slot.timer == null) {
        slot.timer =
          writer.schedule(
            Runnable {
              try {
                due(key)
              } catch (e: Throwable) {
                if (!Boundary.contains(e)) throw e
              }
            },
            slot.due - now,
            TimeUnit.MILLISECONDS,
          )
      }
      checkInvariant(slot)
    }
    // The compose state changes only when the key gains or loses words.
    val hasWords = record.text.isNotBlank()
    if (hasWords != key in withWords) {
      withWords = if (hasWords) withWords + key else withWords - key
    }
  }

  /** The draft's file: the key's SHA-256 in hex. */
  private fun fileFor(key: String): File {
    val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
    val file = File(folder, "$digest.json")
    // 64 hex digits plus ".json" gives 69 characters.
    check(ContractKind.POSTCONDITION, file.name.length == 69) { "one file per draft key" }
    return file
  }

  /** Writes the draft on the writer right away, if it has unsaved puts. */
  fun writeSoon(key: String) {
    pre(isDraftKey(key)) { "a conversation's draft key" }
    // A slot with no puts since its last write counts as clean.
    val dirty = synchronized(lock) { slots[key]?.let { it.version != it.durable } == true }
    // A clean key queues nothing.
    if (dirty) {
      writer.execute {
        try {
          writeNow(key)
        } catch (e: Throwable) {
          if (!Boundary.contains(e)) throw e
        }
      }
    }
  }

  /** Writes this key's draft on the writer; false if it did not reach the disk. */
  suspend fun flush(key: String): Boolean {
    pre(isDraftKey(key)) { "a conversation's draft key" }
    return withContext(writing) {
      try {
        writeNow(key)
      } catch (e: Throwable) {
        if (!Boundary.contains(e)) throw e
        false
      }
    }
  }

  /**
   * Puts the record and writes it now, waiting up to five seconds. False when
   * the draft did not reach the disk in that time.
   */
  fun saveNow(
    key: String,
    record: ChatDraftRecord,
  ): Boolean {
    pre(isDraftKey(key)) { "a conversation's draft key" }
    put(key, record)
    // saveNow cannot be called from the writer thread, where waitFor's check fails.
    return waitFor(5_000) { writeNow(key) }
  }

  /**
   * Writes every draft unsaved at the moment the writer gets to it, waiting at
   * most [timeoutMillis]. True only if all of them reached the disk.
   */
  fun flushAll(timeoutMillis: Long): Boolean {
    pre(timeoutMillis in 1..10_000) { "a bounded wait" }
    return waitFor(timeoutMillis) {
      val pending =
        synchronized(lock) { slots.filterValues { it.version != it.durable }.keys.toList() }
      // map rather than all, so every pending draft is tried even after one fails.
      pending.map { key -> writeNow(key) }.all { it }
    }
  }

  /**
   * Hears whether this key's words reach the disk: false when a write fails,
   * true when a later write succeeds after such a failure.
   */
  fun watch(
    key: String,
    heard: (saved: Boolean) -> Unit,
  ) {
    pre(isDraftKey(key)) { "a conversation's draft key" }
    synchronized(lock) { listeners[key] = heard }
  }

  fun unwatch(
    key: String,
    heard: (saved: Boolean) -> Unit,
  ) {
    pre(isDraftKey(key)) { "a conversation's draft key" }
    synchronized(lock) {
      // A stale view must not silence the voice that replaced it.
      if (listeners[key] === heard) listeners.remove(key)
      post(listeners[key] !== heard) { "the listener is gone" }
    }
  }

  /** Whether this key's draft has words. */
  fun hasWords(key: String): Boolean = key in withWords

  /**
   * Runs [body] on the writer and waits up to [limitMillis] for it. False on a
   * timeout or an interruption; an error the body threw is rethrown.
   */
  private fun waitFor(
    limitMillis: Long,
    body: () -> Boolean,
  ): Boolean {
    // The writer has one thread, so a body queued from the writer would wait behind the very task
    // waiting for it, until the timeout.
    pre(Thread.currentThread() !== myThread) { "the writer never waits for itself" }
    val job =
      writer.submit<Boolean> {
        try {
          body()
        } catch (e: Throwable) {
          if (!Boundary.contains(e)) throw e
          false
        }
      }
    return try {
      job.get(limitMillis, TimeUnit.MILLISECONDS)
    } catch (e: TimeoutException) {
      false
    } catch (e: InterruptedException) {
      // The interrupt flag is restored for the caller.
      Thread.currentThread().interrupt()
      false
    } catch (error: ExecutionException) {
      // This rethrows the body's own error rather than the wrapper.
      throw error.cause ?: error
    }
  }

  private fun slot(key: String): Slot {
    slots[key]?.let { return it }
    // Loaded once: from its own file, else from the legacy preferences, else blank.
    val file = fileFor(key)
    val slot =
      try {
        decode(file)?.let { (stored, record) ->
          // A copy in the wrong file is not this conversation's: unreadable,
          // the same as a corrupted one.
          if (stored == key) { Slot(record, onDisk = true) } else { Slot(null, spoiled = "saved draft") }
        }
      } catch (e: ChiefError) {
        Slot(null, spoiled = "saved draft")
      }
        // An unreadable file is not answered from the legacy preferences.
        ?: legacyRecord(key)?.let { Slot(it, legacy = true).also { slot -> slot.version = 1L } }
        ?: Slot(null)
    // A draft already in its own file still retires what is left of it in the
    // legacy preferences.
    if (slot.record != null && slot.onDisk && hasLegacy(key)) slot.legacy = true
    slots[key] = slot
    // Before the first load finishes, loadAll migrates every legacy key itself.
    if (slot.legacy && loadedAll) {
      writer.execute {
        try {
          migrate(listOf(key))
        } catch (e: Throwable) {
          if (!Boundary.contains(e)) throw e
        }
      }
    }
    post(slots[key] === slot) { "the slot is kept" }
    return slot
  }

  /**
   * Writes each legacy draft to its own file, then removes its preference keys.
   * A draft that could not be written keeps them.
   */
  private fun migrate(keys: Collection<String>) {
    pre(Thread.currentThread() === myThread) { "the move is the writer's" }
    // Preference keys are retired only when this write succeeded and the slot both has a file and
    // still has legacy entries.
    val retired = keys.filter { key -> writeNow(key) && synchronized(lock) { slots[key]?.let { it.onDisk && it.legacy } == true } }
    if (retired.isEmpty()) return
    val editor = prefs.edit()
    retired.forEach { key ->
      editor.remove(key).remove("$key.selection").remove("$key.crdt")
    }
    // A failed commit leaves legacy set, and the preference keys stay for a later migration.
    if (!editor.commit()) return
    synchronized(lock) { retired.forEach { slots[it]?.legacy = false } }
  }

  private fun due(key: String) {
    pre(Thread.currentThread() === myThread) { "a draft's timer runs on the writer" }
    // A put may push the deadline while the timer sleeps, so the timer checks
    // it again before writing.
    synchronized(lock) {
      val slot = slots[key] ?: return
      // The clock is monotonic, so a wall-clock change does not move the deadline.
      val wait = slot.due - clock()
      if (wait > 0L) {
        slot.timer =
          writer.schedule(
            Runnable {
              try {
                due(key)
              } catch (e: Throwable) {
                if (!Boundary.contains(e)) throw e
              }
            },
            wait,
            TimeUnit.MILLISECONDS,
          )
        return
      }
    }
    writeNow(key)
  }

  /** Writes the latest record. Returns whether every put so far is on disk. */
  private fun writeNow(key: String): Boolean {
    pre(Thread.currentThread() === myThread) { "draft files are written only on their own writer thread" }
    val slot: Slot
    val record: ChatDraftRecord
    val version: Long
    val fresh: Boolean
    val started: Long
    synchronized(lock) {
      slot = slots[key] ?: return true
      // This write covers the timer's puts, so the timer is dropped. Cancelling with false never
      // interrupts a timer already running, which may be this very call.
      slot.timer?.cancel(false)
      slot.timer = null
      // A clean draft has nothing to write, so the answer reflects the last write.
      if (slot.version == slot.durable) return !slot.failed
      record = slot.record ?: return true
      version = slot.version
      // A saved copy that could not be read is moved aside before it is replaced.
      fresh = slot.spoiled != null && !slot.onDisk
      started = slot.firstUnsaved
      slot.firstUnsaved = 0L
    }
    var ok = false
    try {
      folder.mkdirs()
      val set = fileFor(key)
      // Set aside, neither deleted nor overwritten; the new name does not end
      // in .json, so listing skips it.
      if (fresh && set.exists()) {
        // The aside copy is named like "<hash>.unreadable-<millis>".
        Files.move(set.toPath(), File(folder, set.name.removeSuffix(".json") + ".unreadable-" + System.currentTimeMillis()).toPath())
      }
      // fsync before the rename: the atomic move commits the name, not the
      // data, so without it a power cut can leave the new name over bytes that
      // never reached the disk.
      val temporary = File(folder, "${set.name}.tmp")
      temporary.outputStream().use { stream ->
        stream.write(encode(key, record).toByteArray())
        // The data is synced inside use, before the stream closes.
        stream.fd.sync()
      }
      Files.move(temporary.toPath(), set.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
      ok = true
    } catch (e: IOException) {
      // A full or read-only disk fails the write; the draft stays in memory.
    }
    if (!ok) {
      val heard =
        synchronized(lock) {
          slot.failed = true
          // The unsaved series keeps its start, unless a put began a new one.
          if (slot.firstUnsaved == 0L) slot.firstUnsaved = started
          listeners[key]
        }
      // Listeners are always called on the main scope, never under the lock.
      heard?.let { main.launch { it(false) } }
      return false
    }
    val report =
      synchronized(lock) {
        // durable never moves backward.
        slot.durable = maxOf(slot.durable, version)
        slot.onDisk = true
        // The file is readable again.
        slot.spoiled = null
        val failed = slot.failed
        slot.failed = false
        // A put that came during the write starts the next series.
        if (slot.version != slot.durable && slot.timer == null) {
          val changed = clock()
          if (slot.firstUnsaved == 0L) slot.firstUnsaved = changed
          slot.timer =
            writer.schedule(
              Runnable {
                try {
                  due(key)
                } catch (e: Throwable) {
                  if (!Boundary.contains(e)) throw e
                }
              },
              maxOf(0L, slot.due - changed),
              TimeUnit.MILLISECONDS,
            )
        }
        checkInvariant(slot)
        // Only a recovery from a failure is news to the listener.
        listeners[key]?.takeIf { failed }
      }
    report?.let { main.launch { it(true) } }
    // A put made during this write leaves the answer false.
    return synchronized(lock) { slot.version == slot.durable }
  }

  private fun encode(
    key: String,
    record: ChatDraftRecord,
  ): String =
    ChiefJson.objectOf(
      "schema" to "chief-android-draft/v1",
      "key" to key,
      "text" to record.text,
      "selection" to record.selection,
      "state" to record.stateBytes(),
    ).toString()

  /** The key and record a draft file holds; null when there is no file. */
  @Throws(ChiefError::class)
  private fun decode(file: File): Pair<String, ChatDraftRecord>? {
    val bytes =
      try {
        if (!file.isFile) return null
        // At 16_777_216 bytes (16 MiB) or more, a file counts as unreadable and is not read into
        // memory.
        if (file.length() > 16_777_216L) throw ChiefError.unreadable("saved draft")
        file.readBytes()
      } catch (e: IOException) {
        throw ChiefError.unreadable("saved draft")
      }
    val root = ChiefJson.parse(String(bytes, Charsets.UTF_8), "saved draft") as? JsonObject ?: throw ChiefError.unreadable("saved draft")
    val key = root["key"].string
    val text = root["text"].string
    if (root["schema"].string != "chief-android-draft/v1" || key == null || text == null) {
      throw ChiefError.unreadable("saved draft")
    }
    val raw = root["state"].string
    val state = raw?.let { readState(it) }
    val selection = root["selection"].string
    // State that does not parse is kept as its raw text.
    return key to ChatDraftRecord(text, selection, state, if (state == null) raw else null)
  }

  private fun legacyRecord(key: String): ChatDraftRecord? {
    val text = legacyString(key)
    val selection = legacyString("$key.selection")
    val crdt = legacyString("$key.crdt")
    if (text == null && selection == null && crdt == null) return null
    val state = crdt?.let { readState(it) }
    // Missing text reads as blank when only a selection or CRDT entry exists.
    return ChatDraftRecord(text ?: "", selection, state, if (state != null) null else crdt)
  }

  private fun hasLegacy(key: String): Boolean =
    prefs.contains(key) || prefs.contains("$key.selection") || prefs.contains("$key.crdt")

  // A preference of another type reads as absent.
  private fun legacyString(key: String): String? =
    try {
      prefs.getString(key, null)
    } catch (e: ClassCastException) {
      null
    }

  private fun readState(text: String): JsonObject? =
    try {
      ChiefJson.parse(text, "saved draft CRDT") as? JsonObject
    } catch (e: ChiefError) {
      null
    }

  private fun checkInvariant(slot: Slot?) {
    invariant(writer.corePoolSize == 1) { "one writer, so one draft's writes are never reordered" }
    if (slot == null) return
    invariant(slot.durable <= slot.version) { "a file never holds a newer write than was put" }
    invariant(slot.version == slot.durable || slot.record != null) { "a draft not yet written has a record" }
  }

  // Monotonic milliseconds.
  private fun clock(): Long = System.nanoTime() / 1_000_000L

  companion object {
    /** One draft's identity. Anything else is not ours to touch, file or document. */
    private val DRAFT_KEY = Regex("^chief\\.chat\\.sync\\.[0-9a-f]{64}\\..+\\..+$")

    /**
     * Keys are capped at 400 characters. After the 64 hex digits come at least two more parts
     * separated by dots.
     */
    fun isDraftKey(key: String): Boolean = key.length <= 400 && DRAFT_KEY.matches(key)

    /** The draft keys named by the selection and CRDT entries of the legacy preferences. */
    fun legacyKeys(names: Collection<String>): List<String> =
      names
        .asSequence()
        .filter { it.startsWith("chief.chat.sync.") }
        .mapNotNull { name ->
          when {
            // For example, "chief.chat.sync.<hex>.a.b.crdt" names the draft
            // "chief.chat.sync.<hex>.a.b". A draft kept only under its bare key is not listed
            // here, but slot() still reads it.
            name.endsWith(".selection") -> name.removeSuffix(".selection")
            name.endsWith(".crdt") -> name.removeSuffix(".crdt")
            else -> null
          }
        }.filter { isDraftKey(it) }
        .distinct()
        .toList()
        .also { keys -> post(keys.toSet().size == keys.size) { "each draft once" } }
  }
}
