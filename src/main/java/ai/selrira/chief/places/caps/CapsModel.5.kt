package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CapPublishRequest
import ai.selrira.chief.client.places.CapPublished
import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.UndoHolds

class CapsModel(private val undo: UndoHolds) {

    private var api: CapsApi? = null

    private var opened: Boolean = false

    /** Refresh the runs. Their trouble keeps whatever you already had. */
    suspend fun readRuns() {
        val api = this.api ?: return
        val answer = attempt { api.readRuns() }.answer
        // A refused or empty answer leaves the previous runs in place.
        if (answer != null) inProgress = answer
        checkInvariant()
    }

    /** Load the list again with the api already opened. */
    suspend fun reload() {
        val api = this.api ?: return
        load(api)
    }

    /** Open again, even if this model was opened before. */
    fun reopen(opening: CapsOpening) {
        opened = false
        open(opening)
    }

    // --- Intent ----------------------------------------------------------

    /** You changed which address you look at. */
    fun choose(id: String?) {
        pre(id == null || items.any { it.id == id }) { "a cap of the list" }
        pre(!(acting || working)) { "nothing is chosen while an action runs" }
        // Choosing the id already chosen keeps the outcome and failure on screen; only a different
        // id clears them.
        if (id != chosenId) {
            outcome = null
            actionFailure = null
            tried = null
            checked = null
            checkProblem = null
            publishing = false
            closeReview()
        }
        chosenId = id
        if (id == null) clearChosen() else readChosen()
        checkInvariant()
    }

    /** You asked to withdraw the chosen address: shown once, not done yet. */
    fun ask(confirmation: Confirmation) {
        pre(!acting && !working) { "one action at a time" }
        when (confirmation) {
            is Confirmation.Revoke -> pre(
                confirmation.item.kind == CapItem.Kind.MADE &&
                    confirmation.item.capId != null &&
                    confirmation.item.state.isLive(),
            ) { "a live cap the person made is revoked" }
            is Confirmation.Unpublish -> pre(confirmation.address.mayUnpublish) {
                "an address the person may take down"
            }
            is Confirmation.RemoveHeld -> pre(
                confirmation.item.kind == CapItem.Kind.HELD && confirmation.item.heldId != null,
            ) { "a held link is forgotten" }
        }
        actionFailure = null
        when (confirmation) {
            is Confirmation.RemoveHeld ->
                this.confirmation = confirmation
            is Confirmation.Revoke -> hold(
                confirmation,
                "revoke:${confirmation.item.id}",
                "Revoking ${confirmation.item.title}",
            )
            is Confirmation.Unpublish -> hold(
                confirmation,
                "unpublish:${confirmation.address.capId}",
                "Unpublishing ${confirmation.address.title ?: confirmation.address.name}",
            )
        }
        checkInvariant()
    }

    /** Stage the action behind an undo hold, unless that token is already hidden. */
    fun hold(confirmation: Confirmation, token: String, label: String) {
        val api = this.api ?: return
        // Tokens are "revoke:<id>" or "unpublish:<capId>", so asking twice for the same item while
        // its hold is pending stages nothing new.
        if (undo.hides(token)) return
        // The api is captured now; perform runs with it when the hold expires.
        undo.hold(label, listOf(token)) { perform(confirmation, api) }
    }

    /** You changed your mind before the window closed. */
    fun dismissConfirmation() {
        pre(!acting) { "an action that runs is not dismissed" }
        confirmation = null
        checkInvariant()
    }

    /** Run the confirmed action. */
    suspend fun confirm() {
        pre(confirmation != null && !acting && !working) { "a confirmation to act on, once" }
        val confirmation = this.confirmation ?: return
        val api = this.api ?: return
        this.confirmation = null
        if (confirmation is Confirmation.RemoveHeld) {
            perform(confirmation, api)
            return
        }
        // Revoke and Unpublish go back through ask, which stages them behind an undo hold instead
        // of running them now; only RemoveHeld is performed here.
        ask(confirmation)
    }

    /** Publish a made cap under `title`. `true` when the request went through. */
    suspend fun publish(request: CapPublishRequest, title: String): Boolean {
        pre(title.isNotEmpty()) { "the cap, by its title" }
        val api = this.api ?: return false
        // Busy calls return false without touching actionFailure or outcome.
        if (acting || working) return false
        acting = true
        actionFailure = null
        outcome = null
        // Set only after attempt returns, so the finally block can tell an exception apart from
        // any answer, including a refusal.
        var settled = false
        val result = try {
            attempt { api.publish(request) }.also { settled = true }
        } finally {
            acting = false
            // Anything thrown before an answer came back is shown as a general failure.
            if (!settled) actionFailure = ChiefError.wentWrong()
        }
        when (result) {
            is CapsOutcome.Value -> {
                // Any answer ends publishing; a refusal keeps it open so the person can try again.
                publishing = false
                when (val value = result.value) {
                    is CapPublished.Held -> {
                        // Returns without reloading: the held allow publishes at effectiveAtMs and
                        // reloads then.
                        holdPublish(request.capId, title, value.held.effectiveAtMs, api)
                        checkInvariant()
                        return true
                    }
                    is CapPublished.Published -> {
                        outcome = "Published. Its public address answers anyone now."
                        load(api)
                    }
                    CapPublished.Proposed -> {
                        outcome = "Proposed. An admin of that org publishes it."
                        load(api)
                    }
                }
                checkInvariant()
                return true
            }
            is CapsOutcome.Refused -> {
                actionFailure = result.error
                checkInvariant()
                return false
            }
        }
    }

    /** Show a held publish again if it is still ahead and not already shown. */
    fun showHeldPublish(capId: String, title: String, effectiveAtMs: Long) {
        val api = this.api ?: return
        // One held publish per cap, keyed by capId; a time already past is not held again.
        if (HeldAllows.entry(publishHeldKey(capId)) == null && effectiveAtMs > System.currentTimeMillis()) {
            holdPublish(capId, title, effectiveAtMs, api)
        }
    }

    /** Hand a publish that takes effect later to the held allows. */
    fun holdPublish(capId: String, title: String, effectiveAtMs: Long, api: CapsApi) {
        HeldAllows.hold(
            publishHeldKey(capId),
            "Published $title",
            effectiveAtMs,
            { api.publishHeld(capId) },
            { error: ChiefError? ->
                if (error != null) actionFailure = error
                load(api)
            },
            {
                outcome = "Published. Its public address answers anyone now."
                load(api)
            },
        )
    }

}
