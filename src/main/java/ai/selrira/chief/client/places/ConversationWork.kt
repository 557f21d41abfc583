/*
 * Models one task's place in a conversation as an immutable projection, built from JSON by the
 * companion's of. That parser filters and bounds each field, and the init block then rejects any
 * values that still break the contract. The boolean properties classify the work by
 * executionState, falling back to state when it is null. foldsWhenDone relies on needsAttention,
 * and its postcondition checks it against live and canStop. The text properties turn wire codes
 * into sentences for the owner. Every derived value is computed on read from the fields, so
 * callers need no particular call order.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.WorkProgress
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.long
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** One task's place in a conversation: its projection, its settlement. The contract's
 *  laws named as predicates. */
data class ConversationWork(
    val id: String,
    val ownerId: String,
    val sourceMessageId: String?,
    val threadRootId: String?,
    val deviceLabel: String?,
    val state: String,
    val waitingReason: String?,
    val waitingKind: String?,
    val waitingOwnerName: String?,
    val lastActivityAt: Instant?,
    val taskOutcome: String?,
    val needsInput: Boolean,
    val progress: WorkProgress?,
    val updateDetail: WorkUpdateDetail?,
    val interruptionNote: String?,
    val retryTurnId: Long?,
    val executionState: String?,
    val delivery: WorkDelivery?,
    val deliveryIssue: String?,
    val questions: WorkQuestions?,
    val requestDetails: List<WorkRequestDetail>,
    val harnessName: String?,
    val placement: String?,
    val askedByName: String?,
    val askedByViewer: Boolean,
    val agentName: String?,
    val computerLost: Boolean,
    val elsewhere: WorkElsewhere?,
    val ownerName: String?,
    val levelName: String?,
    val agentId: String?,
    val latestSourceMessageId: String?,
    val log: RunLog?,
    val privateResult: PrivateWorkResult?,
    val sharedReply: SharedWorkReply?,
) {
    /**
     * These preconditions fail construction outright. of applies matching filters first, so a row
     * it parses passes these checks, while direct construction with out-of-range values does not.
     */
    init {
        pre(ChatApi.isUuid(id) && ChatApi.isUuid(ownerId)) { "work and owner are Core UUIDs" }
        pre(harnessName == null || harnessName.length in 1..60) { "a harness has a short name" }
        pre(placement == null || placement.length in 1..300) { "placement words are short" }
        pre(retryTurnId == null || retryTurnId > 0) { "a Retry names a real turn" }
        // of lowercases both ids after its UUID check, so parsed ids meet this rule; a caller
        // constructing directly must lowercase them itself.
        pre(id == id.lowercase() && ownerId == ownerId.lowercase()) { "work and owner ids are lowercased" }
        pre(state.isNotEmpty()) { "a work projection names its state" }
        // of applies take(64) before mapping the rows, so parsed input cannot exceed this bound.
        pre(requestDetails.size <= 64) { "bounded owner request detail rows" }
        pre(ownerName == null || ownerName.length in 1..200) { "an owner's name is short" }
        pre(levelName == null || levelName.length in 1..40) { "a level's name is short" }
        // The agent id must be both a UUID and lowercase; of lowercases it after checking that it
        // is a UUID.
        pre(agentId == null || (ChatApi.isUuid(agentId) && agentId == agentId.lowercase())) {
            "an agent is a lowercased Core UUID"
        }
        // Unlike agentId, this id has no lowercase rule, and of passes it through with only the
        // UUID check.
        pre(latestSourceMessageId == null || ChatApi.isUuid(latestSourceMessageId)) {
            "the latest driving message is a message id"
        }
    }

    /** Settled, delivered work that needs no one folds away. */
    val foldsWhenDone: Boolean get() {
        // This set is narrower than the one used by live. Failed, interrupted or stood_down work
        // never folds, and both state and the effective execution state must be completed or
        // finished.
        val settled = setOf("completed", "finished")
        // taskComplete may be null but not false. The task state falls back to "completed" only
        // when progress or its taskState is missing and delivery.taskComplete is true. For
        // example, a null progress with taskComplete true passes, but taskComplete null gives
        // null, and the row does not fold. Once delivery?.state == "delivered" holds, delivery is
        // known to be non-null for the later terms.
        val out = settled.contains(state) &&
            settled.contains(executionState ?: state) &&
            (delivery?.taskComplete != false) &&
            (progress?.taskState ?: run { if (delivery?.taskComplete == true) "completed" else null }) == "completed" &&
            !needsAttention && !needsInput &&
            delivery?.state == "delivered" && delivery.terminal && delivery.messageId != null &&
            !delivery.returnedToParent && !delivery.retryable &&
            deliveryIssue == null &&
            waitingReason == null && interruptionNote == null && retryTurnId == null &&
            !computerLost && log?.takenOver == null
        // This follows from the conjunction above. A completed or finished execution state makes
        // live false, and needsAttention is excluded directly. canStop is false because the state
        // is not stopping, nothing waits, and delivery is not retryable.
        check(ContractKind.POSTCONDITION, !out || (!live && !needsAttention && !canStop)) {
            "only settled work that needs no one folds"
        }
        return out
    }

    /** Not yet in a settled execution state. */
    val live: Boolean get() = !setOf("finished", "completed", "failed", "interrupted", "stood_down")
        .contains(executionState ?: state)

    // 1. What is it doing — only while it is still live.
    fun watchersWords(includeWatchers: Boolean): String? =
        if (includeWatchers && live) log?.watchers else null

    // 2. The plain reason it stopped.
    val lostWords: String? get() {
        // A lost computer is reported only once the work has settled; while it is live, or when
        // the computer is not lost, there are no words.
        if (!computerLost || live) return null
        val raw = deviceLabel
        // A null, blank or "Chief" label becomes "The computer". For example, deviceLabel "Studio"
        // gives "Studio went offline. Nobody stopped it."
        val label: String = if (raw == null) "The computer" else
            if (raw.isNotBlank() && raw != "Chief") raw else "The computer"
        return "$label went offline. Nobody stopped it."
    }

    // Work can move while it is neither stopping nor settled.
    val canMove: Boolean get() = state != "stopping" &&
        !setOf("finished", "completed", "failed", "interrupted", "stood_down").contains(executionState ?: state)

    // Stop is hidden only when the turn is terminal: settled, nothing waiting on it,
    // and not retryable. Work already stopping offers no Stop either.
    val canStop: Boolean get() = when {
        // The stopping check comes first, so Stop stays hidden whatever the execution state says.
        state == "stopping" -> false
        // A settled execution state alone does not hide Stop. Any of these keeps it: a waiting
        // task, an open question, "unknown" question linkage, or a retryable delivery. For
        // example, a "failed" execution with a retryable delivery gives true, and any unsettled
        // state gives true.
        setOf("finished", "completed", "failed", "interrupted", "stood_down")
            .contains(executionState ?: state) &&
            progress?.taskWaiting != true &&
            (questions?.openCount ?: 0) <= 0 &&
            questions?.linkage != "unknown" &&
            delivery?.retryable != true -> false
        else -> true
    }

    /** Something the owner must act on: unsettled work, a waiting task, open or
     *  unlinked questions, or a delivery that is neither delivered nor superseded. */
    val needsAttention: Boolean get() {
        // This set is the same one live uses, so settled is exactly !live.
        val settled = setOf("finished", "completed", "failed", "interrupted", "stood_down")
            .contains(executionState ?: state)
        return when {
            // These conditions mirror canStop, except that this one checks delivery state rather
            // than retryability and has no stopping case. A missing delivery counts as settled.
            // For example, completed work whose delivery is "pending" still needs attention.
            settled && progress?.taskWaiting != true &&
                (questions?.openCount ?: 0) <= 0 &&
                questions?.linkage != "unknown" &&
                (delivery == null ||
                    setOf("delivered", "superseded").contains(delivery.state)) -> false
            else -> true
        }
    }

    /** The message this row belongs to: the latest driving message, or else the origin. */
    val anchorMessageId: String? get() = latestSourceMessageId ?: sourceMessageId

    // 3. Delivery receipt containing both Result and Selected update.
    val deliveryWords: String? get() {
        val del = delivery
        // Complete requires a terminal delivery whose taskComplete is exactly true; null counts as
        // incomplete.
        val complete = del != null && del.terminal && del.taskComplete == true
        // Being returned to the parent takes precedence over the delivery state. responseComplete
        // is checked before responseWithheld.
        if (del != null && del.returnedToParent) {
            return if (del.responseComplete) "Included in Chief\u2019s response."
                else if (del.responseWithheld) "Returned to Chief; response withheld."
                else "Returned to Chief; response pending."
        }
        // A missing delivery reaches the else branch and gives null. Within "delivered" the order
        // is recovered, then question, then completeness. For example, needsInput with two open
        // questions reads "Question shared." even when the result is complete.
        return when (del?.state) {
            "pending", "retrying" ->
                if (complete) "The selected result is saved; sharing is pending." else "Sharing the selected update."
            "delivered" -> if (del?.recovered == true) "Reply recovered; earlier notice retained."
            else if (needsInput && (questions?.openCount ?: 0) > 0) "Question shared."
            else if (complete) "Result shared." else "Selected update shared."
            "superseded" -> "A later selected update replaces this update."
            "exhausted" -> "Result sharing needs attention."
            "withheld" -> "Result sharing withheld."
            "outcome_unknown" -> "Checking whether the selected result was shared."
            else -> null
        }
    }

    /**
     * Several synonymous codes share one sentence.
     */
    val deliveryIssueWords: String? get() = when (deliveryIssue) {
        "task_stopped", "stopped" -> "This task was stopped. The result remains private."
        "authority_revoked" -> "The task\u2019s authority ended. The result remains private."
        "retry_exhausted", "retries_exhausted", "delivery_retry_exhausted" ->
            "Automatic sharing retries ended. The saved result is available privately."
        "audience_scope_changed" ->
            "The conversation\u2019s audience or access changed. The result remains private."
        "selection_invalid" -> "The selected report needs correction before it can be shared."
        // Only a null issue gives no words; any unrecognised code gets the generic sentence. of
        // drops codes longer than 80 characters, so those arrive here as null.
        null -> null
        else -> "The selected result could not be shared. Open the private conversation for its disposition."
    }

    // 4. The human reason — how the signal reads, no codename.
    val waitingWords: String? get() {
        // Without a waiting reason there is nothing to explain.
        val reason = waitingReason ?: return null
        // When there is no harness name, the fallback phrase is placed into the sentences exactly
        // as written.
        val name = harnessName ?: "The harness asked for"
        return when (reason) {
            "harness_not_on_machine" -> "Waiting for $name on the selected computer. It never runs on another harness."
            "harness_no_runtime" -> "$name can't take this yet, so it waits. It never runs on another harness."
            "update_required" -> {
                // An owner name containing "@" is dropped. Otherwise the first
                // whitespace-separated word is used, with no length limit, unlike firstName.
                val owner = waitingOwnerName?.takeIf { !it.contains("@") }
                val first = owner?.trim()?.split(Regex("\\s+"))?.firstOrNull()
                // An empty label or "Chief" is ignored here, but a blank label is kept, unlike in
                // lostWords.
                val comp = deviceLabel?.takeIf { it.isNotEmpty() && it != "Chief" }
                // For example, an owner whose first word is "Kai" and deviceLabel "Studio" give
                // "Kai's Studio". The owner alone gives "Kai's computer", and neither gives the
                // fallback phrase.
                val which: String = if (first != null && comp != null) "$first's $comp"
                    else if (first != null) "$first's computer"
                    else comp ?: "The computer that would answer"
                // waitingKind comes from waitingDetail.kind. Any kind other than checking or
                // claude_setup, including null, reads as needing a Chief update.
                when (waitingKind) {
                    "checking" -> "Checking $which before this can start."
                    "claude_setup" -> "$which needs its assistant setup finished before it can answer."
                    else -> "$which needs a Chief update before it can answer."
                }
            }
            else -> mapOf(
                "offline" to "Waiting for the selected computer to reconnect.",
                "paused" to "The selected computer is paused.",
                "signed_out" to "The selected computer is signed out.",
                "work_disabled" to "The selected computer is not taking assistant work.",
            )[reason] ?: "Waiting for the selected computer."
        }
    }

    /**
     * The companion holds stateless helpers: parsing, posted-text comparison and name extraction.
     */
    companion object {
        /** Whether the posted text repeats the wire text, whole or as its 2000-code-point cut. */
        fun repeatsPosted(wire: String?, posted: String?): Boolean {
            // Null or blank text on either side means no repeat.
            val wireText = wire?.trim()?.takeIf { it.isNotEmpty() } ?: return false
            val postedText = posted?.trim()?.takeIf { it.isNotEmpty() } ?: return false
            // The second clause accepts a wire text cut at exactly 2000 code points that the
            // posted text begins with. A 2000-code-point wire text and a 2400-character post
            // starting with it give true, while a 1999-code-point wire text against a longer post
            // gives false. Code points count a surrogate pair as one.
            return wireText == postedText ||
                (wireText.codePointCount(0, wireText.length) == 2000 && postedText.startsWith(wireText))
        }

        /**
         * Returns null only when id or ownerId is missing or not a UUID, or state is missing.
         * Every other field is filtered to null, false or empty rather than failing the parse.
         */
        fun of(el: JsonElement): ConversationWork? {
            val id = ChatJson.text(el["id"])?.takeIf { ChatApi.isUuid(it) } ?: return null
            val ownerId = ChatJson.text(el["ownerId"])?.takeIf { ChatApi.isUuid(it) } ?: return null
            val state = ChatJson.text(el["state"]) ?: return null
            // Request detail rows are read only under the exact schema string. take(64) runs
            // before mapNotNull, so unparseable rows still count toward the 64. A non-positive
            // retryTurnId becomes null. The snake_case shared_reply key wins over sharedReply.
            return ConversationWork(
                id.lowercase(), ownerId.lowercase(),
                ChatJson.text(el["sourceMessageId"]),
                ChatJson.text(el["threadRootId"]), ChatJson.text(el["deviceLabel"]),
                state,
                waitingReason = ChatJson.text(el["waitingReason"]),
                waitingKind = ChatJson.text(el["waitingDetail"]?.get("kind")),
                waitingOwnerName = ChatJson.text(el["waitingDetail"]?.get("ownerName")),
                lastActivityAt = ChatJson.date(el["lastActivityAt"]),
                taskOutcome = ChatJson.text(el["taskOutcome"]),
                // A missing boolean reads as false.
                needsInput = el["needsInput"]?.bool == true,
                progress = WorkProgress.of(el["progress"]),
                updateDetail = WorkUpdateDetail.of(el["updateDetail"]),
                interruptionNote = ChatJson.text(el["interruptionNote"]),
                retryTurnId = el["retryTurnId"]?.long?.takeIf { it > 0 },
                executionState = ChatJson.text(el["executionState"]),
                delivery = WorkDelivery.of(el["delivery"]),
                deliveryIssue = ChatJson.text(el["deliveryIssue"])?.takeIf { it.length <= 80 },
                questions = WorkQuestions.of(el["questions"]),
                requestDetails = if (ChatJson.text(el["requestDetails"]?.get("schema")) == "chief-request-details/v1") {
                    (el["requestDetails"]?.get("rows")?.array ?: emptyList())
                        .take(64)
                        .mapNotNull { WorkRequestDetail.of(it) }
                } else emptyList(),
                harnessName = ChatJson.text(el["harnessName"])?.takeIf { it.length in 1..60 },
                placement = ChatJson.text(el["placement"])?.takeIf { it.length in 1..300 },
                askedByName = ChatJson.text(el["askedByName"])?.takeIf { it.length in 1..200 },
                askedByViewer = el["askedByViewer"]?.bool == true,
                agentName = ChatJson.text(el["agentName"])?.takeIf { it.isNotBlank() && it.length <= 200 },
                computerLost = el["computerLost"]?.bool == true,
                elsewhere = WorkElsewhere.of(el["elsewhere"]),
                ownerName = ChatJson.text(el["ownerName"])?.takeIf { it.isNotBlank() && it.length <= 200 },
                levelName = ChatJson.text(el["levelName"])?.takeIf { it.isNotBlank() && it.length <= 40 },
                agentId = ChatJson.text(el["agentId"])
                    ?.takeIf { ChatApi.isUuid(it) }?.lowercase(),
                latestSourceMessageId = ChatJson.text(el["latestSourceMessageId"])
                    ?.takeIf { ChatApi.isUuid(it) },
                log = RunLog.of(el["log"]),
                privateResult = PrivateWorkResult.of(el["privateResult"]),
                sharedReply = SharedWorkReply.of(el["shared_reply"] ?: el["sharedReply"]),
            )
        }

        /** The first word of a name; empty, long or e-mail-like text is not a name. */
        fun firstName(name: String?): String? =
            name?.trim()?.takeIf { it.isNotEmpty() && !it.contains("@") && it.length <= 200 }
                ?.split(Regex("\\s+"))?.firstOrNull()
    }
}
