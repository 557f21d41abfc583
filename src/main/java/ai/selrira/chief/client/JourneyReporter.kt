package ai.selrira.chief.client

import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import android.content.Context
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The journey ledger: every attempt's one outcome is recorded here, kept among the recent attempts
 * the Diagnostics screen lists, and sent to the server with the sign-in's report token
 * (`POST /api/v1/reports/journeys`). Failure reports go the same way (`POST /api/v1/reports/failures`).
 */
object JourneyReporter {
    private const val KEPT = 50

    @Volatile private var server: (() -> ChiefServer)? = null
    @Volatile private var reportToken: ((ChiefServer) -> String?)? = null
    private val http = ChiefHttp()
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO + Boundary.quietWork)

    /** Attempts begun and not yet ended. */
    private val open = ConcurrentHashMap.newKeySet<JourneyAttempt>()

    /** Newest first. */
    private val kept = ArrayDeque<RecentAttempt>()

    /** Records not yet taken by the server. */
    private val pending = ArrayList<JsonObject>()
    private val sending = Mutex()

    /** Where reports go: the server now set, and the report token its sign-in gave. */
    fun install(app: Context, server: () -> ChiefServer, reportToken: (ChiefServer) -> String?) {
        pre(app.applicationContext != null) { "the app's context" }
        this.server = server
        this.reportToken = reportToken
    }

    /** The app has started: what earlier runs recorded is sent. */
    fun launch() {
        background.launch { flush() }
    }

    fun begin(journey: Journey): JourneyAttempt = JourneyAttempt(journey).also { open.add(it) }

    fun forget(attempt: JourneyAttempt) {
        open.remove(attempt)
    }

    internal fun record(
        attempt: JourneyAttempt,
        outcome: JourneyOutcome,
        status: Int? = null,
        reason: String? = null,
        checkName: String? = null,
        isColdStart: Boolean = false,
    ) {
        open.remove(attempt)
        val now = Instant.now()
        val record = ChiefJson.objectOf(
            "journey" to attempt.journey.wire,
            "outcome" to outcome.wire,
            "status" to status,
            "reason" to reason,
            "check" to checkName,
            "coldStart" to isColdStart,
            "requestId" to attempt.requestId,
            "attempts" to attempt.sendsMade(),
            "startedAt" to attempt.startedAt.toString(),
            "ms" to (now.toEpochMilli() - attempt.startedAt.toEpochMilli()).coerceAtLeast(0),
        )
        synchronized(kept) {
            kept.addFirst(RecentAttempt(attempt.journey.wire, outcome.wire, now, attempt.requestId))
            while (kept.size > KEPT) kept.removeLast()
            pending.add(record)
            while (pending.size > KEPT) pending.removeAt(0)
        }
        background.launch { flush() }
    }

    /** The attempts recorded on this device, newest first. */
    internal fun recent(): List<RecentAttempt> = synchronized(kept) { kept.toList() }

    /** The recent attempts as copyable text. */
    fun summary(): String = (listOf("Chief ${JourneyHeaders.client()}") + recent().map {
        "${it.at} ${it.journey} ${it.outcome} ${it.requestId}"
    }).joinToString("\n")

    /** Sends what is recorded and not yet taken; what can't be sent now waits for the next time. */
    suspend fun flush() {
        sending.withLock {
            val batch = synchronized(kept) { pending.toList() }
            if (batch.isEmpty()) return
            val answer = post("/api/v1/reports/journeys", JsonObject(mapOf("records" to JsonArray(batch)))) ?: return
            if (answer.succeeded) synchronized(kept) { pending.removeAll(batch.toSet()) }
        }
    }

    /** Sends one failure report. */
    suspend fun sendFailure(report: JsonObject): FailureDelivery {
        val answer = post("/api/v1/reports/failures", report) ?: return FailureDelivery.Unsendable
        return when {
            answer.succeeded -> FailureDelivery.Taken
            answer.status == 404 -> FailureDelivery.NoCollector
            answer.status == 429 || answer.status >= 500 -> FailureDelivery.Later(
                answer.headers["retry-after"]?.trim()?.toLongOrNull()?.let { it * 1000 },
            )
            else -> FailureDelivery.Refused
        }
    }

    /** Null when there is nowhere to send or nothing to send with, or no answer came. */
    private suspend fun post(path: String, body: JsonObject): HttpAnswer? {
        val to = server?.invoke() ?: return null
        val token = reportToken?.invoke(to) ?: return null
        return try {
            http.send(ChiefHttp.request(to.url(path), "POST", body.toString(), token), 15)
        } catch (e: ChiefError) {
            null
        }
    }
}
