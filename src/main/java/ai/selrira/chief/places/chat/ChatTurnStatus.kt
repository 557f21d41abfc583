/*
 * Turns a settled thread turn into the title, explanation, optional continue hint and diagnostic
 * shown for it. The constructor reads the turn's state and its record's flags once, picks one
 * wording branch, and derives both the waiting note and the diagnostic fallback from the same
 * trimmed note. The companion's check decides whether a turn gets a status at all. The constructor
 * itself accepts any state, and anything other than failed, interrupted or unknown falls to the
 * delay wording.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadTurn
import ai.selrira.chief.contract.post

/** The words shown for a thread that needs a person's attention. */
internal class ChatTurnStatus(turn: ThreadTurn) {
    /** The record's trimmed waiting note, when it still applies. */
    val waitingNotice: String?

    val title: String
    /**
     * Every branch sets this and the title to non-empty literals.
     */
    val explanation: String
    /**
     * Null in the unknown and delay branches, where no continue action is offered.
     */
    val continuing: String?
    val diagnostic: String?

    init {
        val record = turn.record
        // The turn has not settled on the native side, or is unknown or stopping.
        val pending = record.nativeState in setOf("unstarted", "unknown") ||
            turn.state in setOf("unknown", "stopping")
        // Trimmed once so that a blank note becomes empty and is dropped by both of the takeIf
        // checks below.
        val notice = record.waitingNotice?.trim()

        // Because the state must not be "unknown", this needs pending to come from a "stopping"
        // state or an unstarted or unknown native state. For example, state "stopping" with the
        // note "  queued " gives "queued".
        waitingNotice = notice?.takeIf {
            turn.state != "unknown" && pending && !record.executionClosed &&
                !record.orderingRelinquished && it.isNotEmpty()
        }

        // The startedNothing case must come before the general failed branch, or it would get the
        // generic wording.
        if (turn.state == "failed" && record.startedNothing) {
            title = "Chief couldn't start this request"
            explanation = "Your message is saved. No assistant work started."
            continuing = "Continue this request below to try again with its original context."
        } else if (turn.state == "interrupted" && record.computerLost) {
            title = "Ended · computer lost"
            explanation = "${record.lostComputer ?: "Your computer"} " +
                "went offline. Nobody stopped it. Your request and the work recorded so far are saved."
            continuing =
                "Continue this request to run it on another computer that can take it, or in the cloud."
        } else if (turn.state == "failed" || turn.state == "interrupted") {
            title = "Chief stopped before finishing"
            explanation = "Your request and the work recorded so far are saved."
            continuing =
                "Continue this request to have Chief review that work and finish what remains."
        } else if (turn.state == "unknown") {
            // A closed execution or relinquished ordering means the check is over, so the wording
            // moves from checking to unconfirmed.
            title = if (record.executionClosed || record.orderingRelinquished) {
                "Chief couldn’t confirm what happened"
            } else {
                "Checking whether your request ran"
            }
            explanation = if (record.orderingRelinquished) {
                "You can send another message. Ask Chief to check the saved work before repeating this request."
            } else if (record.executionClosed) {
                "Your message is saved. Check the recorded work before trying again."
            } else {
                "Your message is saved. Chief is checking with ${turn.machine ?: "the computer that took your request"}. You can leave this chat without resending it."
            }
            continuing = null
        } else {
            title = "An issue is delaying this request"
            explanation =
                "The request is still open. Its current status and recorded issue are shown here."
            continuing = null
        }

        // Falls back to the waiting note only for an unknown turn that is still open.
        diagnostic = record.diagnostic ?: turn.error ?: notice?.takeIf {
            turn.state == "unknown" && !record.executionClosed && !record.orderingRelinquished &&
                it.isNotEmpty()
        }

        // The contract's post call receives the condition that both shown texts are non-empty.
        post(title.isNotEmpty() && explanation.isNotEmpty()) { "a turn's status is said in words" }
    }

    companion object {
        /** Whether a settled turn in a failed, interrupted or unknown state needs a status. */
        fun needed(turn: ThreadTurn): Boolean =
            !turn.running && turn.state in setOf("failed", "interrupted", "unknown")
    }
}
