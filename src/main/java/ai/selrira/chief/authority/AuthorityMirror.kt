package ai.selrira.chief.authority

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.ChangeEntry
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** The loaded authority mirror, or null where none is provided. */
val LocalAuthority: ProvidableCompositionLocal<AuthorityMirror?> = compositionLocalOf { null }

/** The same local, by the name the places use. */
@get:JvmName("getLocalAuthorityAlias")
val localAuthority: ProvidableCompositionLocal<AuthorityMirror?> = LocalAuthority

// The authority mirror's client half: the signed document kept beside the
// session, the engine that decides from it, and the screens' questions,
// answered on this device and failing safe to false on every path that is
// not a verified allow.
class AuthorityMirror(
  folder: File,
  val origin: String,
  val account: String,
  private val engine: AuthorityEngine,
  parent: CoroutineScope,
  // The single signed route, asked with the query pairs of one fetch.
  private val route: suspend (query: List<Pair<String, Any>>) -> JsonElement,
) {
  // The kept file's name: a digest of the caller's origin and account,
  // never of the body a server sent, so a forged body cannot pick the path.
  private val file: File = File(folder, fileName(account, origin))

  // A child's failure stays its own, and close() cancels all of them.
  private val job: CompletableJob = SupervisorJob(parent.coroutineContext[Job])
  private val scope = CoroutineScope(parent.coroutineContext + job + Boundary.quietWork)

  private var closed = false
  private val work = Mutex()
  private var document: MirrorDocument? = null
  private var proven: MirrorDocument? = null
  private var keptRead = false
  private var reading: Job? = null
  private var readAgain = false
  private var evaluating: Job? = null
  private var evaluateAgain = false
  private val wanted = mutableSetOf<Ask>()

  private var answers by mutableStateOf<Map<Ask, AuthorityAnswer>>(emptyMap())

  // Whether the last evaluation had a loaded document to decide from.
  private var loaded by mutableStateOf(false)

  init {
    pre(origin.isNotEmpty() && account.isNotEmpty()) { "one account on one server" }
    checkInvariant()
  }

  private data class Ask(
    val action: String,
    val resource: String,
    val context: JsonObject,
  )

  // Whether the server allows this. false until a verified allow, including
  // while unknown and after close. Only screens ask, on the main thread.
  fun allows(action: String, resource: String, context: JsonObject): Boolean {
    pre(Looper.myLooper() == Looper.getMainLooper()) { "screens ask on the UI thread" }
    pre(ACTION.matches(action)) { "an action's id" }
    pre(resource.length <= 512 && UID.matches(resource)) { "a Cedar entity uid" }
    pre(context.size <= 32) { "a small context" }
    val ask = Ask(action, resource, context)
    val answer = answers[ask]
    /**
     * Add returns false for an ask already wanted, so repeated recompositions schedule one
     * evaluation. Until it lands, the null answer reads as false.
     */
    if (answer == null && !closed && wanted.add(ask)) evaluateSoon()
    return answer is AuthorityAnswer.Allow
  }

  fun start() = refresh()

  // One fetch at a time, with AT MOST ONE queued re-read behind it so
  // a change announced mid-flight is never lost.
  fun refresh() {
    pre(Looper.myLooper() == Looper.getMainLooper()) { "the mirror's state is the UI thread's" }
    if (closed) return
    if (reading?.isActive == true) {
      readAgain = true
      return
    }
    reading = scope.launch(Dispatchers.Main) {
      do {
        // This is cleared before each pass, so a refresh() arriving during read() sets it again
        // and forces exactly one more loop.
        readAgain = false
        read()
      } while (readAgain && isActive)
    }
    // Launching on a cancelled scope yields an inactive job, hence the second clause.
    post(reading?.isActive == true || !scope.isActive) { "a read is waiting or running" }
  }

  // Refreshes when a change touches an authority stream.
  fun changed(entries: List<ChangeEntry>) {
    if (entries.any { it.stream == "authority" || it.stream.startsWith("authority:") }) refresh()
  }

  // On sign-out: cancels every pending read and evaluation, closes the
  // engine and drops every answer.
  fun close() {
    pre(Looper.myLooper() == Looper.getMainLooper()) { "the mirror's state is the UI thread's" }
    closed = true
    job.cancel()
    engine.close()
    wanted.clear()
    // Clearing answers makes allows() false at once. The closed flag stops it queueing new asks.
    answers = emptyMap()
    loaded = false
    checkInvariant()
  }

  private suspend fun read() {
    // The kept document is read once, so screens can be answered before
    // the signed read returns.
    if (!keptRead) {
      keptRead = true
      val kept = withContext(Dispatchers.IO) { keptDocument() }
      // The document == null check keeps any document a concurrent evaluation has already set in
      // place of the stale kept one.
      if (kept != null && document == null && !closed) {
        document = kept
        evaluateSoon()
      }
    }
    var held = document
    var read = fetch(held) ?: return // unreadable: no opinion, keep the held decisions
    // An Unchanged answer counts only when it names the held body and its
    // person; otherwise, and when a policy is needed, ask for the whole
    // document.
    if (read is MirrorRead.NeedsPolicy ||
      (read is MirrorRead.Unchanged &&
        (read.hash != held?.body?.hash || read.person != held?.body?.person))
    ) {
      // Dropping held makes the second fetch send no policy or cursor, which asks for the whole
      // document.
      held = null
      read = fetch(null) ?: return
    }
    if (closed) return // the account moved on while a fetch flew
    when (read) {
      is MirrorRead.Whole -> adopt(read.document)
      is MirrorRead.Unchanged -> work.withLock {
        // Move the cursor only on the exact document this answer
        // confirmed: an interleaved adopt() may have replaced it.
        val current = document
        // This compares by identity, not equality. A document adopted meanwhile with an equal body
        // must not take a cursor that confirmed a different instance.
        if (current != null && current === held) {
          val next = current.at(read.cursor)
          document = next
          // Proven follows the cursor only while it names the same body, so the fallback stays the
          // body that actually loaded.
          if (proven?.body === next.body) proven = next
          keep(next)
        }
      }
      // The outcome is still NeedsPolicy after a whole fetch, so nothing changes and the held
      // decisions stand.
      MirrorRead.NeedsPolicy, MirrorRead.Unreadable -> Unit
    }
    checkInvariant()
  }

  private suspend fun adopt(document: MirrorDocument) {
    work.withLock {
      if (closed) return
      this.document = document
      keep(document)
    }
    evaluateSoon()
    checkInvariant()
  }

  // Answers the held and wanted asks from the loaded document; without
  // one, every ask is unknown.
  private suspend fun evaluate() {
    work.withLock {
      // Set union keeps insertion order, so takeLast drops the oldest held asks first and keeps
      // the batch within 500. For example, 498 held answers plus 5 new asks keeps the last 500.
      // This bound backs the answers-size invariant and the 1..500 precondition of asksRequest.
      val asks = (answers.keys + wanted).toList().takeLast(500)
      wanted.clear()
      if (asks.isEmpty() || closed) return
      val held = loadedDocument()
      val query = held?.let { asksRequest(it.body, asks) }
      val decisions = if (held == null || query == null) null else engine.decide(query, asks.size, held.body)
      if (closed) return
      // Without a document or an in-bound request every ask is Unknown, so allows() stays false.
      answers = if (decisions == null)
        asks.associateWith { AuthorityAnswer.Unknown("no mirror") }
      else
        asks.zip(decisions) { ask, decision -> ask to AuthorityAnswer.of(decision) }.toMap()
      loaded = decisions != null
      checkInvariant()
      post(answers.size == asks.size) { "one answer per ask" }
    }
  }

  // The document the engine answers from: the newest, else the newest
  // body that proved before. Null leaves nothing proven and forgets the
  // kept file. Runs ONLY under `work`.
  private suspend fun loadedDocument(): MirrorDocument? {
    val newest = document ?: return null
    // The engine already holds this exact body, so reloading is skipped.
    if (engine.holding === newest.body) return newest
    if (load(newest)) {
      proven = newest
      return newest
    }
    // A close during load() cancels the engine. In that case the kept file must not be forgotten.
    if (closed) return null
    // The newest body does not load: fall back to a proven body, but
    // only one whose reload succeeds.
    proven?.takeUnless { fallback -> fallback.body === newest.body }
      ?.let { fallback ->
        if (load(fallback)) {
          document = fallback
          // The fallback is kept so the next launch starts from a body that loads.
          keep(fallback)
          return fallback
        }
      }
    // Nothing proven remains: drop the documents and the kept file.
    document = null
    proven = null
    withContext(Dispatchers.IO) { forget() }
    checkInvariant()
    return null
  }

  // Loads a body into the engine; a request past the size bound never loads.
  private suspend fun load(held: MirrorDocument): Boolean {
    val query = withContext(Dispatchers.Default) { held.body.loadRequest() }
    // The bound is 16777216 = 2^24 UTF-16 chars, not bytes. It matches the bound in asksRequest.
    if (query.length > 16777216) return false
    val accepted = engine.load(query, held.body) != null
    check(ContractKind.POSTCONDITION, !accepted || engine.holding === held.body) {
      "the body loaded is the one held"
    }
    return accepted
  }

  // One fetch on the signed route. Null when the route fails or the
  // answer is unreadable, so the held document stays as it is.
  private suspend fun fetch(held: MirrorDocument?): MirrorRead? {
    val query = if (held == null) emptyList<Pair<String, Any>>()
    else listOf("policy" to held.body.hash, "after" to held.cursor)
    val envelope = try {
      route(query)
    } catch (_: ChiefError) {
      return null
    }
    val read = withContext(Dispatchers.Default) { MirrorRead.of(envelope, held?.body) }
    // An Unreadable result becomes null, so callers keep the held document.
    return read.takeIf { it !is MirrorRead.Unreadable }
  }

  // One evaluation at a time, with AT MOST ONE queued behind it: a
  // screen asking mid-evaluation must get its answer without racing a
  // second engine pass over the held set.
  private fun evaluateSoon() {
    if (closed || (answers.isEmpty() && wanted.isEmpty())) return
    if (evaluating?.isActive == true) {
      evaluateAgain = true
      return
    }
    evaluating = scope.launch(Dispatchers.Main) {
      do {
        evaluateAgain = false
        evaluate()
      } while (evaluateAgain && isActive)
    }
  }

  // ── the kept file ──────────────────────────────────────────
  // { "account", "origin", "mirror": <the signed route body> }: the
  // prior answer screens paint from; the signed read always follows.

  private suspend fun keep(document: MirrorDocument) {
    val bytes =
      withContext(Dispatchers.Default) {
        JsonObject(
          mapOf(
            "account" to JsonPrimitive(account),
            "origin" to JsonPrimitive(origin),
            "mirror" to document.json(),
          ),
        ).toString()
      }
    withContext(Dispatchers.IO) {
      val temp = File(file.parentFile, file.name + ".tmp")
      try {
        file.parentFile?.mkdirs()
        temp.writeText(bytes)
        // On a failed rename the temp file is removed and the previous kept file stays as it was.
        if (!temp.renameTo(file)) temp.delete()
      } catch (_: IOException) {
        temp.delete()
      }
    }
  }

  private fun keptDocument(): MirrorDocument? {
    val text =
      try {
        // The bound is 12582912 bytes = 12 MiB, checked before reading the whole file into memory.
        if (!file.isFile || file.length() > 12582912L) null
        else file.readText()
      } catch (_: IOException) {
        null
      } ?: return null
    val root =
      try {
        ChiefJson.parse(text, "the kept authority mirror")
      } catch (_: ChiefError) {
        return null
      }
    // A file whose recorded account or origin differs from this mirror's is refused, even when its
    // name matches.
    if (account != root["account"].string || origin != root["origin"].string) return null
    // Held is null, so only a Whole can come back. Any other outcome is not a usable kept
    // document.
    return (MirrorRead.of(root["mirror"], null) as? MirrorRead.Whole)?.document
  }

  // Drops the kept file, so nothing kept stands for a body that no
  // longer loads.
  private fun forget() {
    file.delete() // best-effort
  }

  private fun checkInvariant() {
    invariant(!closed || (answers.isEmpty() && wanted.isEmpty())) { "a closed mirror answers nothing" }
    invariant(proven == null || document != null) { "a proven document is held beside the newest" }
    invariant(answers.size <= 500) { "a bounded set of answers" }
  }

  // The batched request body the engine decides: one principal, many
  // asks. Null past the request's size bound.
  private fun asksRequest(body: MirrorBody, asks: List<Ask>): String? {
    pre(asks.size in 1..500) { "a bounded batch" }
    val principal = JsonPrimitive(body.principal())
    val batch =
      JsonArray(
        asks.map { ask ->
          JsonObject(
            mapOf(
              "principal" to principal,
              "action" to JsonPrimitive(uid("Chief::Action", ask.action)),
              "resource" to JsonPrimitive(ask.resource),
              "context" to ask.context,
            ),
          )
        },
      )
    val text = JsonObject(mapOf("asks" to batch)).toString()
    return if (text.length > 16777216) null else text
  }

  companion object {
    /**
     * "doc.read" and "a_b" match this pattern, while "Doc" and "doc." do not.
     */
    private val ACTION = Regex("^[a-z][a-z0-9_]*(\\.[a-z0-9_]+)*$")

    private val UID =
      Regex(
        "^[A-Z][A-Za-z0-9_]*(::[A-Z][A-Za-z0-9_]*)*::" + '"' + "([^" + '"' + "\\\\]|\\\\.)*" + '"' + "$",
      )

    // The hex SHA-256 of the lowercased account and the origin.
    fun fileName(account: String, origin: String): String {
      val digest = MessageDigest.getInstance("SHA-256")
        .digest("${account.lowercase()}\n$origin".toByteArray())
      return digest.joinToString("") { "%02x".format(it) } + ".json"
    }

    // An entity uid as Cedar reads it: a type chain and a quoted id with
    // its backslashes and quotes escaped.
    fun uid(type: String, id: String): String {
      pre(
        Regex("^[A-Z][A-Za-z0-9_]*(::[A-Z][A-Za-z0-9_]*)*$").matches(type) &&
          id.isNotEmpty() && id.length <= 256,
      ) { "a type and an id" }
      // Backslashes are escaped before quotes, so the quote escapes are not doubled. For example,
      // id a"b gives Chief::Action::"a\"b".
      val uid = "$type::" + '"' + id.replace("\\", "\\\\").replace("\"", "\\\"") + '"'
      check(ContractKind.POSTCONDITION, UID.matches(uid)) { "a uid the engine reads" }
      return uid
    }
  }
}
