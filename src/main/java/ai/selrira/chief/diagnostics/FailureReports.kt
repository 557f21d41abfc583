package ai.selrira.chief.diagnostics

import ai.selrira.chief.client.FailureDelivery
import ai.selrira.chief.client.JourneyHeaders
import ai.selrira.chief.client.JourneyReporter
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.Contract
import android.content.Context
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** What the server's collector says about one report. */
typealias JourneyUploadResult = FailureDelivery

/**
 * Failure reports kept on this phone until the server takes them: a problem the person reports
 * (Settings › Diagnostics), and each contract breach the app tells (folded, so a loop costs one).
 * One file a report under files/failure-reports, sent oldest first through [JourneyReporter].
 */
object FailureReports {
    /** Where a report stands. */
    enum class ProblemStatus(val words: String) {
        QUEUED("Saved on this phone. Chief sends it as soon as it can."),
        SENT("Sent to Chief."),
        REFUSED("Chief didn't take this report."),
    }

    @Volatile private var folder: File? = null
    private val fold = ReportFold()
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO + Boundary.quietWork)

    /** One wake asks the sender to go through what is queued. */
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    /** Only one send runs at a time. */
    internal val oneSend = Mutex()

    /** Opens the reports folder and keeps each breach the app tells. */
    fun install(app: Context) {
        folder = File(app.filesDir, "failure-reports").apply { mkdirs() }
        Contract.keepEach { violation ->
            val key = violation.message ?: violation.kind.word
            when (val folded = fold.take(key, System.currentTimeMillis())) {
                is Folded.Write -> store("failure", buildJsonObject {
                    put("step", "contract")
                    put("kind", violation.kind.word)
                    put("repeats", folded.suppressed)
                })
                Folded.Repeat, is Folded.Dropped -> Unit
            }
        }
    }

    /** Starts the sender: it goes through the queue now, and whenever woken. */
    fun startSending() {
        background.launch { ai.selrira.chief.diagnostics.startSending() }
        sendSoon()
    }

    fun sendSoon() {
        wake.trySend(Unit)
    }

    /** Saves a problem report of what the journey ledger says now; its id. */
    fun write(): String = reportProblem(ProblemDetails.current())
        ?: throw IOException("the report was not saved")

    /** Saves a problem report of [details]; its id, or null when it could not be saved. */
    fun reportProblem(details: ProblemDetails): String? = store("problem", details.payload())?.also { sendSoon() }

    /** The newest problem report's id. */
    fun latestId(): String? = problems().firstOrNull()?.nameWithoutExtension?.substringAfter('-')

    fun latestProblemId(): String? = latestId()

    /** The newest problem report as copyable text. */
    fun latestProblemText(): String? {
        val file = problems().firstOrNull() ?: return null
        val report = read(file) ?: return null
        val payload = report["payload"] as? JsonObject ?: return null
        return ProblemDetails.fromPayload(payload).text(file.nameWithoutExtension.substringAfter('-'))
    }

    fun status(id: String): ProblemStatus = problemStatus(id) ?: ProblemStatus.REFUSED

    /** Where the report [id] stands; null when this phone holds no such report. */
    fun problemStatus(id: String): ProblemStatus? {
        val file = files().firstOrNull { it.nameWithoutExtension.substringAfter('-') == id } ?: return null
        val status = (read(file)?.get("status") as? JsonPrimitive)?.content
        return ProblemStatus.entries.firstOrNull { it.name.lowercase() == status }
    }

    /** Sends the oldest queued report through [deliver]. */
    internal suspend fun sendFrom(deliver: suspend (JsonObject) -> JourneyUploadResult): SendOutcome {
        val queued = files().sortedWith(ByName()).filter {
            (read(it)?.get("status") as? JsonPrimitive)?.content == ProblemStatus.QUEUED.name.lowercase()
        }
        val file = queued.firstOrNull() ?: return SendOutcome.Done
        val report = read(file) ?: run { file.delete(); return SendOutcome.More }
        val sent = JsonObject(report - "status")
        return when (val answer = deliver(sent)) {
            FailureDelivery.Taken -> {
                mark(file, report, ProblemStatus.SENT)
                if (queued.size > 1) SendOutcome.More else SendOutcome.Done
            }
            FailureDelivery.Refused -> {
                mark(file, report, ProblemStatus.REFUSED)
                if (queued.size > 1) SendOutcome.More else SendOutcome.Done
            }
            is FailureDelivery.Later -> SendOutcome.Later(answer.afterMillis)
            FailureDelivery.NoCollector, FailureDelivery.Unsendable -> SendOutcome.NotNow
        }
    }

    /** Waits to be woken, then goes through the queue; again and again. */
    internal suspend fun sendWhenAsked() {
        while (true) {
            awaitWake()
            drain@ while (true) {
                when (val outcome = sendOnce(FailureSender(JourneyReporter))) {
                    SendOutcome.More -> continue@drain
                    SendOutcome.Done, SendOutcome.NotNow -> break@drain
                    is SendOutcome.Later -> {
                        delay(outcome.afterMillis ?: 60_000L)
                        continue@drain
                    }
                }
            }
        }
    }

    private fun store(kind: String, payload: JsonObject): String? {
        val dir = folder ?: return null
        val id = UUID.randomUUID().toString()
        val report = buildJsonObject {
            put("id", id)
            put("kind", kind)
            put("at", Instant.now().toString())
            put("client", JourneyHeaders.client())
            put("payload", payload)
            put("status", ProblemStatus.QUEUED.name.lowercase())
        }
        return try {
            File(dir, "${System.currentTimeMillis()}-$id.json").writeText(report.toString())
            id
        } catch (e: IOException) {
            null
        }
    }

    private fun mark(file: File, report: JsonObject, status: ProblemStatus) {
        file.writeText(JsonObject(report + ("status" to JsonPrimitive(status.name.lowercase()))).toString())
    }

    private fun read(file: File): JsonObject? = try {
        kotlinx.serialization.json.Json.parseToJsonElement(file.readText()).jsonObject
    } catch (e: Exception) {
        null
    }

    private fun files(): List<File> = folder?.listFiles { f -> f.name.endsWith(".json") }?.toList().orEmpty()

    /** Problem reports, newest first. */
    private fun problems(): List<File> = files().sortedWith(NewestFirst()).filter {
        (read(it)?.get("kind") as? JsonPrimitive)?.content == "problem"
    }
}
