package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AskBefore
import ai.selrira.chief.client.places.CallableCap
import ai.selrira.chief.client.places.CapChange
import ai.selrira.chief.client.places.CapList
import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.client.places.HeldCap
import ai.selrira.chief.client.places.UseEvent
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class CapsModel {
    var api: CapsApi? = null

    suspend fun showMade(capId: String) {
        pre(capId.isNotEmpty()) { "a cap, by its id" }
        // With no api set, nothing loads or reopens, and the invariant is not checked.
        val api = this.api ?: return
        load(api)
        reopen(CapsOpening.Cap(capId))
        // The message is shown only if reopening actually selected this cap.
        if (chosen?.capId == capId) {
            outcome = "Chief made it. Hand it over from here: copy its link, or show its QR code."
        }
        checkInvariant()
    }
    var reviewJob: Job? = null
    suspend fun sent(action: suspend () -> Any): CapsOutcome {
        pre(!acting && !working) { "one action at a time" }
        outcome = null
        actionFailure = null
        // Set once the attempt has come back with an outcome; anything else thrown is reported as a failure.
        var returned = false
        working = true
        try {
            // Only a ChiefError comes back as Refused. Anything else thrown by the action,
            // cancellation included, skips the next line and leaves actionFailure set in the
            // finally block.
            val result = Companion.attempt(action)
            returned = true
            return result
        } finally {
            // This is cleared on every exit so the one-action-at-a-time precondition can pass
            // again.
            working = false
            if (!returned) {
                actionFailure = ChiefError.wentWrong()
            }
        }
    }
    fun closeReview() {
        reviewJob?.cancel()
        reviewJob = null
        reviewing = null
        review = CapsPart.Idle
        // A tried entry is dropped only when it carries a version; one without a version survives
        // closing the review.
        if (tried?.versionId != null) {
            tried = null
        }
    }
    companion object {
        fun words(change: CapChange): String {
            val words = when (change) {
                is CapChange.Ask -> when (change.mode) {
                    AskBefore.NEVER -> "Ask before is set to Never."
                    AskBefore.CHANGES -> "Ask before is set to Before changes."
                    AskBefore.ALWAYS -> "Ask before is set to Every time."
                }
                is CapChange.RunsPerHour -> change.runs?.let { "It runs at most ${it.toInt()} times an hour." } ?: "It runs as often as caps usually may."
                is CapChange.Turns -> change.turns?.let { "It allows ${it.toInt()} turns in all." } ?: "It allows the usual turns."
                is CapChange.UnlimitedTurns -> "Its turns never run out; its runs an hour still hold."
                is CapChange.Extend -> if (change.span == CapChange.Span.WEEK) "It lasts a week longer." else "It lasts a month longer."
                is CapChange.NoEnd -> "It never expires now. Revoke it when it's done."
                is CapChange.TellEachUse -> "Chief will tell you each time it's used."
                is CapChange.FirstMessage -> if (change.on) "It asks you before it writes to someone new." else "It no longer asks you before it writes to someone new."
                is CapChange.SpendLimit -> change.amount?.let { "It spends up to ${CapSettingsWords.limit(it.toDouble(), change.currency, change.period)}, then asks you." } ?: "It has no spending limit."
            }
            // Every branch above must end with a period. A new wording that doesn't will fail this
            // check.
            check(ContractKind.POSTCONDITION, words.endsWith(".")) { "a sentence" }
            return words
        }
        fun holder(events: List<UseEvent>): UseEvent? {
            val kept: (UseEvent) -> Boolean = { event ->
                event.person != null || event.agent != null
            }
            val notRegistry: (UseEvent) -> Boolean = { event ->
                event.what != "cap.create" && event.what != "cap.share" && event.what != "cap.revoke" && event.what != "cap.expire"
            }
            val notPublish: (UseEvent) -> Boolean = { event ->
                !event.what.startsWith("cap.publish")
            }
            val notBox: (UseEvent) -> Boolean = { event ->
                !event.what.startsWith("box.")
            }
            val notAuthor: (UseEvent) -> Boolean = { event ->
                !event.what.startsWith("author:")
            }
            val filters: List<(UseEvent) -> Boolean> = listOf(kept, notRegistry, notPublish, notBox, notAuthor)
            val inside: (UseEvent) -> Boolean = { event ->
                filters.all { it(event) }
            }
            // And it is one of the cap's events — a holder is never invented.
            val holder = events.firstOrNull(inside)
            post(holder == null || events.any { it.id == holder.id }) { "one of the cap's events" }
            return holder
        }
        /**
         * The last create event wins if there are several. With none, the result is null.
         */
        fun madeAt(events: List<UseEvent>): Instant? = events.lastOrNull { it.what == "cap.create" }?.let { CapsTime.iso(it.at) }
        fun merge(list: CapList, held: List<HeldCap>, callable: List<CallableCap>, now: Instant): List<CapItem> {
            // Callable caps outside any space, the first one for each cap id.
            val names: MutableMap<String, CallableCap> = mutableMapOf()
            for (one in callable) if (one.space == null && !names.containsKey(one.capId)) { names[one.capId] = one }
            // Made caps first, then the held ones, each held cap once.
            val caps = list.caps.map { cap ->
                CapItem.made(cap, names[cap.capId], now)
            }.toMutableList()
            // Held caps are deduplicated by heldId, so only the first of each is kept.
            val grants = held.distinctBy { held ->
                held.heldId
            }
            caps.addAll(grants.map { grant ->
                CapItem.held(grant)
            })
            post(caps.map { it.id }.toSet().size == caps.size) { "each cap once" }
            post(caps.count { it.kind == CapItem.Kind.MADE } == list.caps.size) { "every cap the person made is listed" }
            return caps
        }
        fun part(outcome: CapsOutcome): CapsPart = when (outcome) {
            is CapsOutcome.Value -> CapsPart.Ready(outcome.value)
            is CapsOutcome.Refused -> CapsPart.Failed(outcome.error)
        }
        fun publishHeldKey(capId: String): String {
            pre(capId.isNotEmpty()) { "a cap" }
            // For example, "abc" gives "publish:abc".
            return "publish:" + capId
        }
        /**
         * The action runs on the IO dispatcher. A ChiefError becomes Refused, and every other
         * throwable propagates to the caller.
         */
        suspend fun attempt(action: suspend () -> Any): CapsOutcome = try {
                CapsOutcome.Value(withContext(Dispatchers.IO) { action() })
            } catch (error: ChiefError) {
                CapsOutcome.Refused(error)
            }
    }
}
