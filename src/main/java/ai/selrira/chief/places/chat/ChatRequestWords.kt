package ai.selrira.chief.places.chat

import ai.selrira.chief.client.WorkProgress
import ai.selrira.chief.client.places.ObservedDevice
import ai.selrira.chief.client.places.ThreadRequestQuote
import ai.selrira.chief.client.places.ThreadWorking
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.Instant

/**
 * Places: the plain words for a chat request's lifecycle (its state, the wait and the reason
 * behind it), so no screen composes its own.
 */
object ChatRequestWords {
    /**
     * The request's state as one short phrase.
     */
    fun state(working: ThreadWorking): String {
        val phrase = when {
            // An open wait outranks every phase, so a waiting request reads "Waiting" whatever its
            // phase says.
            working.wait != null -> "Waiting"
            working.phase == "sharing_result" -> "Sharing the result"
            working.phase == "preparing" -> "Preparing"
            working.phase == "queued" -> "Not started"
            working.phase == "waiting_for_device" ->
                working.deviceLabel?.let { "Waiting for $it" } ?: "Waiting for a computer"
            working.phase == "checking" -> "Checking execution"
            working.phase == "choosing" -> working.choice?.words ?: "Checking the recipient"
            else -> "Working"
        }
        check(ContractKind.POSTCONDITION, phrase.isNotEmpty()) { "a state in words" }
        return phrase
    }

    /**
     * A request is stuck when it is queued, waits on no answer, is not behind an earlier
     * request, and [liveGapMs] (the gap since the live tick, or null when unknown) is an hour
     * or more.
     */
    fun stuck(working: ThreadWorking, liveGapMs: Long?): Boolean {
        pre(liveGapMs == null || liveGapMs >= 0) { "a nonnegative wait, or unknown" }
        // An hour, in milliseconds.
        return working.wait == null && working.phase == "queued" && !behindEarlier(working) &&
            liveGapMs != null && liveGapMs >= 3_600_000L
    }

    /**
     * One line: the state, plus the gap in words when it is known. A pending choice reads as
     * its state alone.
     */
    fun line(working: ThreadWorking, liveGapMs: Long?): String {
        pre(liveGapMs == null || liveGapMs >= 0) { "a nonnegative wait, or unknown" }
        // A pending choice shows no elapsed time: its words already say what is pending.
        if (working.phase == "choosing") return state(working)
        val words = state(working)
        // With an unknown gap the line is the state alone; otherwise " · " and the duration words
        // are appended.
        val inState = liveGapMs?.let { " · ${WorkProgress.durationWords(it)}" }.orEmpty()
        return words + inState
    }

    /**
     * The card's title. A stuck request ([stuck]) says so; a waiting one shows the answer it
     * is taken as, when there is one; anything else is its state ([state]).
     */
    fun title(working: ThreadWorking, liveGapMs: Long?): String =
        when {
            stuck(working, liveGapMs) -> "This request looks stuck"
            working.wait != null -> working.answerAs ?: state(working)
            else -> state(working)
        }

    /**
     * The member's own request, quoted back, with an ellipsis when the server truncated it.
     */
    fun quote(request: ThreadRequestQuote): String =
        "“${request.text}${if (request.truncated) "…" else ""}”"

    /**
     * Who asked, and when if that is known.
     */
    fun asked(request: ThreadRequestQuote): String {
        val who = request.agentName?.let { agent -> "$agent (${request.authorName}'s agent)" }
            ?: request.authorName
        val line = "$who asked" + (request.sentAt?.let { at -> " · ${ChatTimes.friendly(at)}" } ?: "")
        check(ContractKind.POSTCONDITION, line.contains(" asked")) { "who asked" }
        return line
    }

    /** The task a choice is for, quoted to 80 characters, with its author when known. */
    fun forTask(task: ThreadWorking.Choice.Task): String =
        "For: “${task.text.take(80)}”" +
            (task.authorName?.let { " ($it)" }.orEmpty())

    /**
     * When an unanswered choice is taken as a new request, in words a person can read.
     */
    fun chooseBy(at: Instant): String = "If you don't pick, it's taken as a new request at ${ChatTimes.friendly(at)}."

    /**
     * The reason behind the state, when there is one to give; null otherwise. An explicit
     * wait or choice always wins.
     */
    fun reason(working: ThreadWorking, liveGapMs: Long?): String? {
        return when {
            working.wait != null -> working.wait.words
            // Choice words are used bare as a state phrase, so the sentence's full stop is added
            // here.
            working.choice != null -> "${working.choice.words}."
            // This must come before the queued branches, because a stuck request is also queued
            // and would otherwise get the ordinary queued reason.
            stuck(working, liveGapMs) ->
                chosenReason(working)
                    ?: ("Chief hasn't picked it up and doesn't know why. " +
                        "Your message is saved.")
            working.phase == "waiting_for_device" -> {
                val machine = working.deviceLabel
                if (machine != null) {
                    // A present answerAs means only the named computer may answer, so the wording
                    // says nothing else will step in.
                    val scope = if (working.answerAs != null) "Only that computer answers this; it starts when it is back." else "Chief starts this when it is back."
                    "Waiting for $machine. $scope"
                } else {
                    "Waiting for one of your computers. Chief starts this when one is back."
                }
            }
            // This is checked before the plain queued case, which would otherwise match first.
            working.phase == "queued" && behindEarlier(working) ->
                "Your message is saved. Chief will get to it after the earlier request."
            working.phase == "queued" -> "Your message is saved. Chief starts this as soon as it can."
            working.phase == "checking" -> "Chief can’t confirm whether this work is still running. Your request is saved."
            else -> null
        }
    }

    /** Whether the server reports this request as delayed behind an earlier one. */
    fun behindEarlier(working: ThreadWorking): Boolean = working.progress?.delayReason == "earlier_request"

    /**
     * Why the chosen computer hasn't taken the request, from what it and the device vouching
     * for it last reported; null when no computer was chosen.
     */
    fun chosenReason(working: ThreadWorking): String? {
        val chosen = working.chosenDevice ?: return null
        val machine = chosen.device.label ?: working.deviceLabel ?: "That computer"
        val vouch = chosen.voucher
        return when {
            // Removal outranks every other cause, since no check-in can bring that device back to
            // this request.
            chosen.device.removedAt != null ->
                "$machine was removed from your devices, so none of your machines " +
                    "will take this request."
            // The device's own paused state is checked before its voucher's, so it wins even while
            // a live voucher exists.
            chosen.device.takesAssistant == false ->
                "Waiting for $machine: your Chief is paused or switched off on it."
            // The voucher's view counts only while it is live; its check-in time falls back to the
            // device's own.
            vouch != null && chosen.voucherLive == true -> {
                if (vouch.takesAssistant == false) {
                    "Waiting for $machine: your Chief is paused or switched off in its Chief app."
                } else {
                    val seen = checkedInWords(vouch, vouch.checkedInAt ?: chosen.device.checkedInAt, "its Chief app")
                    "Waiting for $machine: $seen."
                }
            }
            // The voucher exists but is not known to be live, so the device's own check-in is
            // shown.
            vouch != null ->
                "Waiting for $machine: ${checkedInWords(chosen.device)}; the Chief app on " +
                    "${vouch.label ?: machine} no longer vouches for it."
            else -> "Waiting for $machine: ${checkedInWords(chosen.device)}."
        }
    }

    /**
     * When the device last checked in, and what it said it cannot do.
     */
    fun checkedInWords(
        device: ObservedDevice,
        seenAt: Instant? = null,
        subject: String? = null,
    ): String {
        // An explicit subject wins; otherwise a platform starting "cli-" gets the command-line
        // wording.
        val who = subject ?: if (device.platform?.startsWith("cli-") == true) "its command-line Chief" else "its Chief app"
        // With no check-in time at all, no capability tail is added.
        val last = seenAt ?: device.checkedInAt ?: return "$who has not checked in"
        val tail = when {
            // Only one tail is given; the missing conversation contract outranks the missing
            // proven account.
            device.speaksConversationContract == false -> " and said it does not answer conversations"
            device.accountProven == false -> " and said it has no account proven to answer with"
            else -> ""
        }
        return "$who last checked in ${ChatTimes.friendly(last)}$tail"
    }

    /**
     * What the request waits for, and when that computer last checked in.
     */
    fun computerWait(working: ThreadWorking): String {
        val seat = working.chosenDevice
        val vouch = seat?.voucher
        // This follows the same rule as chosenReason: the voucher's time counts only while it is
        // live.
        val seenAt = if (vouch != null && seat?.voucherLive == true) {
            vouch.checkedInAt ?: seat?.device?.checkedInAt
        } else {
            seat?.device?.checkedInAt
        }
        // Unlike chosenReason, the request's deviceLabel comes before the chosen device's own
        // label here.
        val machine = working.deviceLabel ?: seat?.device?.label ?: "one of your computers"
        val seen = seenAt?.let { ", which checked in ${ChatTimes.friendly(it)}" }.orEmpty()
        return "waiting for $machine$seen".also {
            check(ContractKind.POSTCONDITION, it.startsWith("waiting for ")) { "what it waits for" }
        }
    }

    /**
     * One line about the requests waiting after this one. Null when there are none.
     */
    fun also(count: Int): String? {
        pre(count >= 0) { "a count" }
        // For example, 3 gives "3 more requests are waiting after this one."
        return when (count) {
            0 -> null
            1 -> "One more request is waiting after this one."
            else -> "$count more requests are waiting after this one."
        }
    }

}
