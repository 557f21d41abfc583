/*
 * Parses the server's JSON routing record for one message into a ThreadChiefRouting and turns it
 * into a one-line status label. Parsing goes through the companion `of`. A required field that is
 * missing or malformed rejects the whole record. A bad optional field only degrades to null, false
 * or an empty list. Choice and Interruption parse their own sub-objects the same way. `label` then
 * reads the parsed fields, and its delivery and progress words depend on WorkDelivery and
 * WorkProgress values built by their own `of` functions.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.WorkProgress
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.long
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * The Chief routing state of one message: which teammate Chiefs it is routed to,
 * where the work stands, and how its result was shared. Read with [of]; a value
 * that does not parse reads as absent.
 */
class ThreadChiefRouting(
    val revision: Int,
    /** One of the routing states accepted by [of]. */
    val state: String,
    /** The Chiefs this message is routed to. */
    val recipients: List<Choice>,
    val canCorrect: Boolean,
    /** Message id of the task this input belongs to. */
    val task: String?,
    /** Message id of the question this input answers. */
    val inputQuestion: String?,
    val originalText: String?,
    /** Whether the input went to an existing agent rather than a Chief. */
    val otherAgent: Boolean,
    /** Server reason code: lowercase letters, digits and underscores. */
    val reason: String?,
    /** What the server knew about work that was cut off before it could reply. */
    val interruption: Interruption?,
    /** Whether the server says the human was already addressed. */
    val addressed: Boolean,
    val delivery: WorkDelivery?,
    val deliveredQuestions: List<String>,
    val answeredQuestions: List<String>,
    val progress: WorkProgress?,
    /** Server-supplied words shown for `needs_task`, at most 300 characters. */
    val waitingWords: String?,
    val recipientSchema: String?,
) {
    /**
     * The status line for this routing: the recipients, then the words for where
     * the work stands.
     */
    fun label(compact: Boolean, agentName: String?): String {
        // Each recipient contributes its `asked` form, so two recipients with agent names Scout
        // and Atlas give "Scout, Atlas".
        val asked = recipients.joinToString(", ") { it.asked }
        // Delay wording is used only when the progress delay reason is exactly "earlier_request";
        // a null progress never counts as delayed.
        val delayed = progress?.delayReason == "earlier_request"
        // These are the fallback words used when no progress or delivery words apply. Of the
        // states accepted by `of`, only "waiting" reaches the else branch. A non-null waitingWords
        // replaces the needs_task default whatever the reason is.
        val stateWords = when (state) {
            "no_chief", "not_considered", "replied" -> ""
            "routing" -> if (reason == null) "Finding the right Chief…" else "Still finding the right Chief…"
            "handed_over" -> if (task != null) "joins the request above" else "Input retained for the existing task"
            "needs_task" -> waitingWords ?: if (reason == null || reason == "task_unclear") "Which task is this about?" else "Context unavailable · choose the task"
            "needs_recipient" -> if (reason == "recipient_unclear") "Waiting for the sender to choose a Chief" else "Chief could not determine the recipient"
            "finished" -> "Finished · no reply recorded"
            "interrupted" -> "Work interrupted"
            "queued" -> if (delayed) "next, after the request above" else "Waiting to start"
            "started" -> "Chief started"
            "blocked" -> "Chief request blocked · choose Chief"
            "failed" -> "Work failed"
            "stood_down" -> "Stood down"
            "unknown" -> "Recovering automatically"
            else -> if (delayed) "next, after the request above" else "Waiting for pickup"
        }
        // The tail is picked in a fixed order. A delayed queued or waiting row comes first, then a
        // completed task, then progress words, then delivery words, then delivered questions, and
        // finally stateWords.
        val tail = when {
            delayed && state in setOf("queued", "waiting") -> "next, after the request above"
            // A completed task blanks the tail, so only the recipient part remains. With no
            // recipients and otherAgent false, the whole label is an empty string.
            progress?.taskState == "completed" -> ""
            // Progress words take precedence, except on a `replied` row.
            else -> progress?.taskStateWords(compact, agentName)?.let { fact ->
                if (state == "replied") null
                else fact
            } ?: when {
                // A terminal delivery of a complete task is shown as finished work. Its
                // "delivered" state is empty because nothing more needs saying. An unrecognised
                // delivery state falls back to stateWords.
                state in setOf("finished", "replied") && delivery != null && delivery.terminal && delivery.taskComplete == true ->
                    when (delivery.state) {
                        "delivered" -> ""
                        "superseded" -> "Finished; selected update superseded"
                        "withheld" -> "Finished; result sharing withheld"
                        "outcome_unknown" -> "Finished; checking result sharing"
                        "pending", "retrying" -> "Finished; sharing the result"
                        "exhausted" -> "Finished; result sharing needs attention"
                        else -> stateWords
                    }
                // Example: state "replied" and a delivery in state "delivered" with taskComplete
                // false fail the branch above and give "Reply shared · task open". The same
                // delivery with taskComplete true and terminal false gives "Selected update
                // shared".
                state in setOf("finished", "replied") && delivery != null -> when (delivery.state) {
                    "delivered" -> if (delivery.taskComplete == false) "Reply shared · task open"
                        else "Selected update shared"
                    "superseded" -> "Selected update superseded"
                    "withheld" -> "Update sharing withheld"
                    "outcome_unknown" -> "Checking update sharing"
                    "pending", "retrying" -> "Sharing the selected update"
                    "exhausted" -> "Update sharing needs attention"
                    else -> stateWords
                }
                // Example: state "queued", not delayed, with no progress words and one delivered
                // question id gives "Reply received" instead of "Waiting to start".
                deliveredQuestions.isNotEmpty() && state in setOf("handed_over", "queued", "waiting") ->
                    "Reply received"
                else -> stateWords
            }
        }
        // Non-empty parts join with a middle dot.
        return listOf(if (asked.isNotEmpty()) "To $asked" else if (otherAgent) "To the existing agent" else "", tail)
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
    }

    /** One recipient as asked for: the named Chief, else "Name's Chief". */
    class Choice(val id: String, val name: String, val agentName: String?) {
        /**
         * A non-null agent name wins outright. Otherwise the shortened name from
         * ConversationWork.firstName is used, or the full name when that returns null, followed by
         * "'s Chief".
         */
        val asked: String get() = agentName ?: "${ConversationWork.firstName(name) ?: name}'s Chief"

        /**
         * Equality and hashing cover all three fields, so Choice compares by value and routings
         * with equal recipient lists compare equal.
         */
        override fun equals(other: Any?): Boolean = other is Choice && id == other.id && name == other.name && agentName == other.agentName
        override fun hashCode(): Int = 31 * (31 * id.hashCode() + name.hashCode()) + (agentName?.hashCode() ?: 0)
        override fun toString(): String = "Choice(id=$id, name=$name, agentName=$agentName)"

        companion object {
            /**
             * Returns null when user_id or name is missing or not a string, so one bad entry is
             * visible to the caller.
             */
            fun of(element: JsonElement?): Choice? {
                val userId = (element?.get("user_id")).string ?: return null
                val name = element["name"].string ?: return null
                // The id must pass ChatApi.isUuid, and the name must be non-blank and at most 500
                // characters.
                if (!ChatApi.isUuid(userId) || name.isBlank() || name.length > 500) return null
                // The agent name is trimmed. If it ends up empty or longer than 200 characters it
                // becomes null, so `asked` falls back to the name form.
                val agentName = element["agent_name"].string?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 }
                // The id is lowercased, so ids that differ only in letter case produce equal
                // Choices.
                return Choice(userId.lowercase(), name, agentName)
            }
        }
    }

    /**
     * What the server knew about cut-off work: the note to show, the turn to
     * retry when the stamp is complete, and whether a retry was requested.
     */
    class Interruption(val note: String, val retry: Retry?, val retryRequest: Boolean) {
        /**
         * `of` never trips this check, because it joins only non-blank notes.
         */
        init {
            pre(note.isNotBlank()) { "an interruption says what happened" }
        }

        /** One cut-off Chief turn of one work. */
        class Retry(val workId: String, val turnId: Long) {
            /**
             * `of` checks both conditions before constructing a Retry, so parsed values always
             * satisfy this.
             */
            init {
                pre(ChatApi.isUuid(workId) && turnId > 0L) { "a cut-off turn of one work" }
            }

            override fun equals(other: Any?): Boolean = other is Retry && workId == other.workId && turnId == other.turnId
            override fun hashCode(): Int = 31 * workId.hashCode() + turnId.hashCode()
            override fun toString(): String = "Retry(workId=$workId, turnId=$turnId)"
        }

        override fun equals(other: Any?): Boolean = other is Interruption && note == other.note &&
            retry == other.retry && retryRequest == other.retryRequest
        override fun hashCode(): Int = 31 * (31 * note.hashCode() + (retry?.hashCode() ?: 0)) + retryRequest.hashCode()
        override fun toString(): String = "Interruption(note=$note, retry=$retry, retryRequest=$retryRequest)"

        companion object {
            /** Null when there are no usable notes. */
            fun of(value: JsonElement?): Interruption? {
                // Only the first twenty notes are read.
                val notes = value["notes"].array ?: return null
                // Notes that are not strings, are blank or exceed 2000 characters are dropped, and
                // the rest are joined with spaces. Example: ["Timed out", 5, ""] gives the note
                // "Timed out". An empty result makes the whole interruption null.
                val note = notes.take(20)
                    .mapNotNull { it.string?.takeIf { s -> s.isNotBlank() && s.length <= 2000 } }
                    .takeIf { it.isNotEmpty() } ?: return null
                // The retry is built only when the work id passes ChatApi.isUuid and the turn id
                // is positive. A bad retry leaves retry null but keeps the interruption.
                val workId = (value["retry"]?.get("work_id")).string?.takeIf { ChatApi.isUuid(it) }?.lowercase()
                val turnId = (value["retry"]?.get("turn_id")).long?.takeIf { it > 0 }
                return Interruption(
                    note = note.joinToString(" "),
                    retry = workId?.let { turnId?.let { turn -> Retry(it, turn) } },
                    retryRequest = value["retry_request"].bool == true,
                )
            }
        }
    }

    /**
     * Equality compares every constructor field, matching the fold in hashCode.
     */
    override fun equals(other: Any?): Boolean =
        other is ThreadChiefRouting && revision == other.revision && state == other.state &&
            recipients == other.recipients && canCorrect == other.canCorrect && task == other.task &&
            inputQuestion == other.inputQuestion && originalText == other.originalText &&
            otherAgent == other.otherAgent && reason == other.reason &&
            interruption == other.interruption && addressed == other.addressed &&
            delivery == other.delivery &&
            deliveredQuestions == other.deliveredQuestions &&
            answeredQuestions == other.answeredQuestions &&
            progress == other.progress &&
            waitingWords == other.waitingWords &&
            recipientSchema == other.recipientSchema
    /**
     * Null fields hash as 0, so absent optional values still give a stable hash.
     */
    override fun hashCode(): Int = listOf(revision, state, recipients, canCorrect, task, inputQuestion, originalText, otherAgent, reason, interruption, addressed, delivery, deliveredQuestions, answeredQuestions, progress, waitingWords, recipientSchema).fold(0) { a, v -> 31 * a + v.hashCode() }
    override fun toString(): String = "ThreadChiefRouting(revision=$revision, state=$state, recipients=$recipients, canCorrect=$canCorrect, task=$task, inputQuestion=$inputQuestion, originalText=$originalText, otherAgent=$otherAgent, reason=$reason, interruption=$interruption, addressed=$addressed, delivery=$delivery, deliveredQuestions=$deliveredQuestions, answeredQuestions=$answeredQuestions, progress=$progress, waitingWords=$waitingWords, recipientSchema=$recipientSchema)"

    companion object {
        /**
         * Revision, state, recipients, can_correct and the exact schema string are all required,
         * and any failure among them returns null.
         */
        fun of(value: JsonElement): ThreadChiefRouting? {
            val revision = value["revision"].int ?: return null
            if (revision < 0) return null
            val state = value["state"].string ?: return null
            // A state this build does not know reads as absent.
            if (state !in setOf("routing", "queued", "handed_over", "needs_task", "needs_recipient", "no_chief", "not_considered", "blocked", "waiting", "started", "finished", "replied", "unknown", "failed", "interrupted", "stood_down")) return null
            val recipients = value["recipients"].array ?: return null
            val columns = value["can_correct"].bool ?: return null
            if (value["schema"].string != "chief-contextual-routing/v1") return null
            // More than twenty recipients rejects the record.
            if (recipients.size > 20) return null
            val choices = recipients.mapNotNull { Choice.of(it) }
            // If any single recipient fails Choice.of, the whole routing is rejected rather than
            // shortened.
            if (choices.size != recipients.size) return null
            val parsedTask = value["task_source_message_id"].string
            val parsedInputQuestion = value["input_question_message_id"].string
            // A present task or question id that is not a UUID rejects the record. These ids are
            // kept as received and are not lowercased.
            if ((parsedTask != null && !ChatApi.isUuid(parsedTask)) || (parsedInputQuestion != null && !ChatApi.isUuid(parsedInputQuestion))) return null
            // A reason that fails the pattern becomes null rather than rejecting the record.
            // Example: "Task-Unclear" is dropped, so a routing row then reads "Finding the right
            // Chief…".
            val reason = value["reason"].string?.takeIf { it.length <= 80 && it.all { c -> c in 'a'..'z' || c in '0'..'9' || c == '_' } }
            // More than twenty ids, or any malformed id, drops the whole list.
            val deliveredArray = value["delivered_question_ids"].array?.takeIf { it.size <= 20 }
            // Example: three ids with one malformed map to two, and 2 ≠ 3 makes the list null,
            // which becomes empty below.
            val deliveredIds = deliveredArray
                ?.mapNotNull { it.string?.takeIf { id -> ChatApi.isUuid(id) } }?.takeIf { it.size == deliveredArray.size }
            // Answered ids must number at most twenty, all be UUID strings, be distinct, and match
            // the raw array's length.
            val answeredIds = value["answered_question_ids"].array?.takeIf { it.size <= 20 }
                ?.mapNotNull { it.string?.takeIf { id -> ChatApi.isUuid(id) } }
                // Duplicate ids drop the whole list too.
                ?.takeIf { it.size == it.toSet().size }
                ?.takeIf { it.size == value["answered_question_ids"].array?.size }
            val originalText = value["original_text"].string
            // A missing or non-boolean value reads as false, and the same holds for addressed.
            val otherAgent = value["other_agent"].bool == true
            val interruption = Interruption.of(value["interruption"])
            val addressed = value["addressed"].bool == true
            val delivery = WorkDelivery.of(value["delivery"])
            return ThreadChiefRouting(
                revision, state, choices,
                columns,
                parsedTask,
                parsedInputQuestion, originalText,
                otherAgent, reason, interruption, addressed, delivery, deliveredIds.orEmpty(),
                answeredIds.orEmpty(), progress = WorkProgress.of(value["progress"]),
                // Empty, blank or oversized words never render.
                waitingWords = value["waiting_words"].string.value(300) { true },
                recipientSchema = value["recipient_schema"].string,
            )
        }

        /**
         * Returns null for null, blank, over-limit strings, or any character the predicate
         * rejects. With `{ true }` only blankness and length matter, so 301 characters of waiting
         * words fall back to the default needs_task text.
         */
        private fun String?.value(limit: Int, allowed: (Char) -> Boolean): String? = takeIf { !it.isNullOrBlank() && it.length <= limit && it.all(allowed) }
    }
}
