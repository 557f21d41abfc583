package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.client.places.ImproveStep
import ai.selrira.chief.contract.pre
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

class CapsModel {

    var api: CapsApi? = null

    /** The shared credential, kept for the improve conversations. */
    var memory: BuilderMemory? = null

    /** Improve conversations, keyed by cap id. */
    val improveChats: SnapshotStateMap<String, BuilderChat> = mutableStateMapOf()

    // ─── Acting ───────────────────────────────────────────────────────────────

    /** Approving or rejecting the staged change the person is reviewing. */
    suspend fun decideChange(accept: Boolean) {
        val change = reviewing ?: return
        val capId = chosen?.capId ?: return
        val api = this.api ?: return
        // Only one action at a time: a change is not decided while another action or load is in
        // flight.
        if (acting || working) return
        val done = suspend {
            if (accept) api.accept(capId, change) else api.reject(capId, change)
        }
        when (val result = sent(done)) {
            is CapsOutcome.Value -> {
                // The review is closed before reloading, and the outcome is set only after the
                // reload.
                closeReview()
                load(api)
                setOutcome(result.value)
            }
            is CapsOutcome.Refused -> setActionFailure(result.error)
        }
        checkInvariant()
    }

    // ─── Improving — asking Chief to change a cap ────────────────────────────

    /** Share the credential with the improve conversations already open. */
    fun keepChats(memory: BuilderMemory) {
        this.memory = memory
        val api = api ?: return
        // Only chats already open get the credential here. With no api, it is kept in memory but
        // none are attached.
        improveChats.values.forEach { it.attach(memory, api.runs) }
    }

    /** Say how a made cap should change. Trimmed, bounded, and guarded. */
    suspend fun improve(item: CapItem, text: String, outputs: String? = null, errors: String? = null) {
        pre(item.kind == CapItem.Kind.MADE && item.capId != null) { "a cap the person made" }
        // pre does not narrow the type, so the id is read again.
        val capId = item.capId ?: return
        val api = this.api ?: return
        val message = text.trim()
        val chat = improveChat(capId)
        // The length check runs on the trimmed text, so surrounding whitespace does not count
        // toward the 4,000 limit.
        if (message.isEmpty() || acting || working || chat.running) return
        if (message.length > 4000) {
            setActionFailure(ChiefError(ChiefError.Code.INVALID_INPUT, "Say it in at most 4,000 characters."))
            return
        }
        val sent = chat.send(message, null, api.runs) {
            api.improve(capId, message, outputs, errors)
        }
        // The cap is settled only when the message was actually sent.
        if (!sent) return
        settled(item, chat)
    }

    /** Answer the question Chief asked inside a cap chat, on that cap's own conversation. */
    suspend fun answer(item: CapItem, reply: String) {
        val capId = item.capId ?: return
        val chat = improveChats[capId] ?: return
        // Only a pending Question step can be answered; any other step, or none, ends here.
        val question = when (val step = chat.answer?.let { ImproveStep.of(it) }) {
            is ImproveStep.Question -> step
            else -> return
        }
        val api = this.api ?: return
        val message = reply.trim()
        if (message.isEmpty() || acting || working || chat.running) return
        if (message.length > 1000) {
            setActionFailure(ChiefError(ChiefError.Code.INVALID_INPUT, "Answer in at most 1,000 characters."))
            return
        }
        val sent = chat.send(message, "Your answer", api.runs) {
            api.answer(question, message)
        }
        if (!sent) return
        settled(item, chat)
    }

    /** Stop a cap edit mid-flight. */
    suspend fun stopImproving(item: CapItem) {
        val capId = item.capId ?: return
        val chat = improveChats[capId] ?: return
        val api = this.api ?: return
        chat.stop(api.runs)
    }

    /** Reattach to a cap edit left mid-flight. */
    suspend fun pickUpImproving(item: CapItem) {
        val capId = item.capId ?: return
        val chat = improveChats[capId] ?: return
        // With no api there is nothing to pick up with, so this returns.
        val pick = chat.pickUp(api?.runs ?: return)
        if (!pick) return
        settled(item, chat)
    }

    /** Go straight to the written result of a cap's conversation. */
    suspend fun reviewWritten(item: CapItem) {
        val capId = item.capId ?: return
        settled(item, improveChats[capId] ?: return)
    }

    /** Reattach to a cap edit started elsewhere, by what the run was asked. */
    suspend fun resumeImproving(capId: String, runId: String, text: String): Boolean {
        pre(capId.isNotEmpty() && runId.isNotEmpty() && text.isNotBlank()) {
            "a cap and a run by their ids, with what was asked"
        }
        val api = this.api ?: return false
        val item = improvable(capId) ?: return false
        if (acting || working) return false
        closeShare()
        choose(item.id)
        val chat = improveChat(capId)
        // Returns true once the cap is chosen, even if the run could not be resumed.
        if (chat.resume(runId, text, api.runs)) settled(item, chat)
        checkInvariant()
        return true
    }
}
