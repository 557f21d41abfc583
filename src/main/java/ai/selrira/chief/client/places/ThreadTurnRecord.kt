/*
 * Decodes one thread turn from a JSON element into a flat record, reading each key under both its
 * camelCase and snake_case spelling. The companion's of() does all the reading: it takes the
 * activity page, the outcome and its last execution attempt, the catch-up route, delegated work,
 * notices and references. It reduces them to plain fields, dropping values that fail a shape or
 * length check. The init block then checks the one rule the constructor keeps: the continuation is
 * an object or absent.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

// One thread turn as decoded from the wire.
data class ThreadTurnRecord(
    // This turn's own rows of the public activity ledger.
    val entries: List<ThreadActivityEntry> = emptyList(),
    val activityBefore: String? = null,
    val activityRead: Boolean = false,
    val waitingNotice: String? = null,
    val delegatedConversationId: String? = null,
    // The return route the worker handed back, when the job was private catch-up work.
    val catchUpSpaceId: String? = null,
    val catchUpRootId: String? = null,
    val privateResult: PrivateWorkResult? = null,
    val standingInstructionNotices: List<String> = emptyList(),
    // The published native state, on a turn that published one.
    val nativeState: String? = null,
    val executionClosed: Boolean = false,
    val orderingRelinquished: Boolean = false,
    val continuation: JsonElement? = null,
    val startedNothing: Boolean = false,
    val computerLost: Boolean = false,
    // What the vanished computer was labelled as, at most 200 characters;
    // null when the loss carried no usable label.
    val lostComputer: String? = null,
    val diagnostic: String? = null,
    val nativeFinishedAt: Instant? = null,
    // The computer the turn ran on, when the wire sent one.
    val machineId: String? = null,
    // From source_references.
    val sources: List<ThreadReference> = emptyList(),
    // From result_references.
    val results: List<ThreadReference> = emptyList(),
) {
    init {
        // Holds for every record built by of(), which keeps the continuation only when it is an
        // object; a hand-built record with any other JSON value fails here.
        pre(continuation?.obj != null || continuation == null) { "a continuation is Core's object" }
    }

    companion object {
        fun of(value: JsonElement): ThreadTurnRecord {
            // A page is built whenever the publicActivity field exists, so activityRead becomes
            // true even when its events array is missing and entries end up empty.
            val activity = ThreadJson.field(value, "publicActivity", "public_activity")?.let {
                ThreadActivityPage(
                    it["events"].array.orEmpty(),
                    ThreadJson.text(it, "nextBeforeSeq", "next_before_seq"),
                )
            }

            val outcome = ThreadJson.field(value, "outcome")
            // Only an object counts as a computer loss; any other value leaves lostValue null, so
            // computerLost stays false.
            val lostValue = outcome?.let { ThreadJson.field(it, "computerLost", "computer_lost") }
                ?.takeIf { it.obj != null }
            // Only the last entry of outcome.execution.attempts is read, so errors and terminals
            // of earlier attempts never reach the diagnostic or the finish time.
            val attempt = outcome["execution"]["attempts"].array?.lastOrNull()
            val terminal = attempt["terminal"]
            val providerMessage = attempt?.let { ThreadJson.field(it, "providerError", "provider_error") }
                ?.let { ThreadJson.text(it, "message") }
            // This is the error message nested under the last attempt's terminal, at
            // turnRef.native.error.
            val nativeMessage = terminal?.let { ThreadJson.field(it, "turnRef", "turn_ref")["native"]["error"] }
                ?.let { ThreadJson.text(it, "message") }
            // The first failure message found: the last attempt's provider error, its native
            // turn error, the turn's last error, then the outcome's detail and reason.
            val diagnostic = listOf(
                providerMessage,
                nativeMessage,
                ThreadJson.text(value, "lastError", "last_error"),
                outcome?.let { ThreadJson.text(it, "detail") },
                outcome?.let { ThreadJson.text(it, "reason") },
            ).firstNotNullOfOrNull { it }
            // The native finish time counts only once the outcome's terminal was observed and drained.
            val nativeFinishedAt = if (outcome["terminal"]["observed"].bool == true &&
                outcome["terminal"]["drained"].bool == true && terminal != null
            ) {
                ThreadJson.text(terminal, "timestamp")?.let { ChiefTime.date(it) }
            } else {
                // Missing or false observed or drained flags give null here even when the terminal
                // carries a timestamp.
                null
            }

            val catchUp = ThreadJson.field(value, "catchUpReturn", "catch_up_return")
            val catchUpRootId = catchUp?.let { ThreadJson.text(it, "rootId", "root_id") }
            // The space id survives only if it passes FilingIds.isSpace and the root id is absent
            // or a UUID. The root id is kept on its own terms: a rootId of "abc" leaves
            // catchUpSpaceId null while catchUpRootId stays "abc".
            val catchUpSpaceId = catchUp?.let { ThreadJson.text(it, "spaceId", "space_id") }
                ?.takeIf { FilingIds.isSpace(it) && (catchUpRootId == null || ChatApi.isUuid(catchUpRootId)) }

            // Only the first delegated-work entry is read, and its conversation id is dropped
            // unless it is a UUID.
            val delegatedConversationId = ThreadJson.field(value, "delegatedWork", "delegated_work").array
                ?.firstOrNull()
                ?.let { ThreadJson.text(it, "conversationId", "conversation_id") }
                ?.takeIf { ChatApi.isUuid(it) }

            // Non-string items and strings of length 0 or over 100 UTF-16 chars are dropped, so
            // ["ok", 5, ""] yields ["ok"].
            val standingInstructionNotices = ThreadJson.field(value, "standingInstructionNotices", "standing_instruction_notices")
                .array.orEmpty().mapNotNull { it.string?.takeIf { line -> line.length in 1..100 } }

            // All three parts must hold: an outcome, beforeNativeStart exactly true, and
            // effectStatus exactly "none"; a missing flag counts as false.
            val startedNothing = outcome != null &&
                ThreadJson.field(outcome, "beforeNativeStart", "before_native_start").bool == true &&
                ThreadJson.text(outcome, "effectStatus", "effect_status") == "none"

            // executionClosed needs a literal true, while orderingRelinquished is true for any
            // value at all under that key. lostComputer drops empty or over-200-char labels, so a
            // loss can be flagged with no label.
            return ThreadTurnRecord(
                entries = activity?.entries ?: emptyList(),
                activityBefore = activity?.before,
                activityRead = activity != null,
                waitingNotice = ThreadJson.text(value, "waitingNotice", "waiting_notice"),
                delegatedConversationId = delegatedConversationId,
                catchUpSpaceId = catchUpSpaceId,
                catchUpRootId = catchUpRootId,
                privateResult = PrivateWorkResult.of(ThreadJson.field(value, "privateResult", "private_result")),
                standingInstructionNotices = standingInstructionNotices,
                nativeState = ThreadJson.text(value, "nativeState", "native_state"),
                executionClosed = ThreadJson.field(value, "executionClosed", "execution_closed").bool == true,
                orderingRelinquished = ThreadJson.field(value, "orderingRelinquishment", "ordering_relinquishment") != null,
                continuation = ThreadJson.field(value, "continuation")?.takeIf { it.obj != null },
                startedNothing = startedNothing,
                computerLost = lostValue != null,
                lostComputer = lostValue?.let { ThreadJson.text(it, "label") }?.takeIf { it.length in 1..200 },
                diagnostic = diagnostic,
                nativeFinishedAt = nativeFinishedAt,
                machineId = ThreadJson.text(value, "machineId", "machine_id"),
                sources = ThreadReference.all(
                    ThreadJson.field(value, "sourceReferences", "source_references").array.orEmpty(),
                ),
                results = ThreadReference.all(
                    ThreadJson.field(value, "resultReferences", "result_references").array.orEmpty(),
                ),
            )
        }
    }
}
