package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.WorkProgress
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import java.time.Instant
import kotlin.math.max
import kotlinx.serialization.json.JsonElement

/**
 * What an open thread carries while work on it is in flight, read leniently off the wire.
 */
data class ThreadWorking(
    /** The work's phase, such as queued, waiting_for_device or choosing. */
    val phase                : String,
    val messageId            : String?,
    /** The device running it; falls back to the chosen device's label. */
    val deviceLabel          : String?,
    /** The chosen device's account is known not to be proven. */
    val signedOut            : Boolean,
    val progress             : WorkProgress?,
    val since                : Instant?,
    val request              : ThreadRequestQuote?,
    val stoppable            : Boolean,
    /** How many others are also waiting, clamped to 0..999. */
    val alsoWaiting          : Int,
    /** The name a running turn answers as; null when absent. */
    val answerAs             : String?,
    val wait                 : AgentWait?,
    val chosenDevice         : ChosenDevice?,

    /** The question this thread is waiting for an answer to; only read while `phase` is choosing. */
    val choice               : Choice?,
) {
    /**
     * A question the thread is waiting on; of() accepts only the kinds task, author and routing.
     */
    data class Choice(
        val kind     : String,                 // task · author · routing
        /** Their words. */
        val words    : String,
        /** Live tasks they may pick among; empty except under `task`. */
        val tasks    : List<Task>,
        /** The deadline to choose by; only a task choice carries one. */
        val chooseBy : Instant?,
    ) {
        /** True for a task choice. */
        val mine: Boolean get() = kind == "task"

        data class Task(
            val messageId  : String,
            val authorName : String?,
            val text       : String,
        )

        companion object {
            /**
             * Lenient: a choice carrying something we cannot read yields null rather than failing
             * the thread around it.
             */
            fun of(j: JsonElement?): Choice? {
                if (j == null || j.isNull) return null
                // Words that are blank or longer than 300 characters drop the whole choice to null
                // rather than being cut short.
                val words = ChatJson.text(j.get("words"))
                    ?.takeIf { it.isNotBlank() && it.length <= 300 } ?: return null
                // An unknown or missing kind also drops the whole choice.
                val kind = ChatJson.text(j.get("kind"))?.takeIf { it in setOf("task", "author", "routing") } ?: return null

                // A task whose message id is not a UUID is skipped, and the cap of 8 counts only
                // tasks kept. Text is cut to 140 characters, and an author name over 320 becomes
                // null.
                val tasks = if (kind == "task") (j.get("tasks").array ?: emptyList())
                    .mapNotNull { t ->
                        Task(
                            messageId  = ThreadJson.text(t, "messageId", "message_id")
                                ?.takeIf { ChatApi.isUuid(it) } ?: return@mapNotNull null,
                            authorName = ThreadJson.text(t, "authorName", "author_name")?.takeIf { it.length <= 320 },
                            text       = (ThreadJson.text(t, "text") ?: "").take(140),
                        )
                    }
                    .take(8) else emptyList()

                return Choice(
                    kind     = kind,
                    words    = words,
                    tasks    = tasks,
                    // Only a task choice carries a deadline; lenient, as everything optional here is.
                    chooseBy = (kind == "task")
                        .let { if (it) ChatJson.date(ThreadJson.field(j, "chooseBy", "choose_by")) else null },
                )
            }
        }
    }

    /** Queued, or waiting for a device. */
    val waiting: Boolean get() = phase == "queued" || phase == "waiting_for_device"

    /** Who is asked: the name a turn answers as, else "Your Chief". */
    val asked get() = answerAs ?: "Your Chief"

    /** Time elapsed at [now]: the progress's own, else since [since]; null when unknown. */
    fun elapsed(now: Instant?): Long? {
        // The progress's own figure wins when non-null. Otherwise the result is milliseconds since
        // [since], floored at 0 when since lies after now: since 10:00:00.000 and now 10:00:05.250
        // give 5250. A null now gives null.
        val elapsed = progress?.elapsed(now) ?: since?.let { s -> now?.let { max(0L, it.toEpochMilli() - s.toEpochMilli()) } }
        // Only the since branch is clamped above, so this check covers a negative figure from the
        // progress.
        check(ContractKind.POSTCONDITION, elapsed == null || elapsed >= 0L) { "a nonnegative wait, or unknown" }
        return elapsed
    }

    companion object {
        /** Tolerant: a missing phase yields null, and an unreadable optional field is left absent. */
        fun of(j: JsonElement?): ThreadWorking? {
            if (j == null || j.isNull) return null
            // Without a phase the whole block reads as no work in flight.
            val phase = ThreadJson.text(j, "phase") ?: return null
            // Read once because it feeds the label fallback, signedOut and chosenDevice.
            val chosen = ThreadJson.field(j, "chosenDevice", "chosen_device")
            val messageId = ThreadJson.text(j, "messageId", "message_id")
                ?.takeIf { it.length <= 210 }
            // signedOut needs accountProven to be explicitly false, and stoppable needs it
            // explicitly true. A missing count reads as 0. A blank answerAs or one over 200
            // characters becomes null.
            return ThreadWorking(
                phase          = phase,
                messageId      = messageId,
                deviceLabel    = ThreadJson.text(j, "deviceLabel", "device_label")
                    ?: chosen?.let { ThreadJson.text(it, "label") },
                signedOut      = chosen?.let { ThreadJson.field(it, "accountProven", "account_proven") }
                    .bool == false,
                progress       = WorkProgress.of(j.get("progress")),
                // A time before the epoch is not trusted: unknown beats a fiction.
                since          = ChatJson.date(j.get("since"))
                    ?.takeIf { it >= java.time.Instant.EPOCH },
                request        = ThreadRequestQuote.of(j.get("request")),
                stoppable      = j.get("stoppable").bool == true,
                alsoWaiting    = (ThreadJson.int(j, "alsoWaiting", "also_waiting") ?: 0).coerceIn(0, 999),
                answerAs       = ThreadJson.field(j, "answerAs", "answer_as")?.let { ChatJson.text(it.get("name")) }
                    ?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 },
                wait           = AgentWait.of(j.get("waiting")),
                chosenDevice   = ChosenDevice.of(chosen),
                choice         = if (phase == "choosing") Choice.of(j.get("choice")) else null,
            )
        }
    }
}
