package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AuthorStep
import ai.selrira.chief.client.places.CapLifetime
import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope

/**
 * The cap authoring conversation — the dialog a cap is made in.
 *
 * This model is that conversation's navigation and display state. The dialog
 * and the thread are [BuilderChat]; this model adds making a cap.
 *
 * Fields ([request], [label], [lifetime], [space]) persist across screens so a
 * closed dialog does not eat an in-progress request; [reset] clears them.
 */
class CapAuthorModel(val scope: CoroutineScope) {
    /** The org the cap is made in, if any. */
    var madeIn: String? = null

    var request by mutableStateOf("")
    var label by mutableStateOf("")
    var lifetime by mutableStateOf(CapLifetime.HOUR)
    var space by mutableStateOf<CapSpace?>(null)

    /** The authoring dialog — the conversation. */
    val chat = BuilderChat(key = "author", scope = scope)

    /** A make is in flight. */
    var creating by mutableStateOf(false)

    /** Why the make failed. Never silent. */
    var createFailure by mutableStateOf<ChiefError?>(null)

    /** The cap the preview made, once it exists. */
    var made by mutableStateOf<String?>(null)

    // Invariant: a cap is made from a conversation — some turn has been sent.
    init {
        checkInvariant()
    }

    /** Where authoring stands — the run's own terms; null before any answer. */
    val step: AuthorStep?
        get() = chat.answer?.let(AuthorStep::of)

    /** Something is in flight — the dialog shows its working. */
    val working: Boolean get() = chat.sending || chat.reading != null || creating

    /** Why anything failed — a make's failure, else a turn's. Never silent. */
    val failure: ChiefError? get() = createFailure ?: chat.failure

    /** Wire the authoring path's source of truth and transport. */
    fun attach(memory: BuilderMemory, api: CapsApi) = chat.attach(memory, api.runs)

    /** Begin authoring: send the request as the first turn. One at a time. */
    suspend fun make(api: CapsApi) {
        val text = request.trim()
        // Empty input, or a turn already running, returns quietly; only over-length input sets a
        // failure.
        if (text.isEmpty() || chat.running) return
        if (text.length > 4000) {
            createFailure = ChiefError(
                ChiefError.Code.INVALID_INPUT,
                "Say it in at most 4,000 characters.",
            )
            return
        }
        createFailure = null
        val name = label.trim().take(200)
        // With label "Team" the note reads "For Team · " followed by the lifetime's words; an
        // empty label leaves only the lifetime's words.
        val note = listOfNotNull(name.takeIf { it.isNotEmpty() }?.let { "For $it" }, lifetime.words).joinToString(" · ")
        // Space and org are read once here, so the author call uses the values as they stood when
        // the make began.
        val start = space
        val org = madeIn
        val ok = chat.send(text, note, api.runs) { api.author(text, name, lifetime, start?.id, org) }
        if (ok) settle()
    }

    /** Answer the question the run put — the same run, resumed. */
    suspend fun answer(api: CapsApi, text: String) {
        // Answers go only to a run waiting on a question; its session id names the run to resume.
        val question = step as? AuthorStep.Question ?: return
        val answer = text.trim()
        if (answer.isEmpty() || chat.running) return
        if (answer.length > 1000) {
            createFailure = ChiefError(
                ChiefError.Code.INVALID_INPUT,
                "Answer in at most 1,000 characters.",
            )
            return
        }
        createFailure = null
        val ok = chat.send(answer, "Your answer", api.runs) {
            api.answer(question.sessionId, answer)
        }
        if (ok) settle()
    }

    /** Stop the authoring turn in flight. */
    suspend fun stop(api: CapsApi) = chat.stop(api.runs)

    /** Resume an authoring turn that was in flight. */
    suspend fun pickUp(api: CapsApi) {
        if (chat.pickUp(api.runs)) settle()
    }

    /** Follow up on an authoring turn: send [text] as the next turn on the same run. */
    suspend fun resume(api: CapsApi, runId: String, text: String) {
        pre(runId.isNotEmpty() && text.isNotBlank()) { "a run by its id, with what was asked" }
        if (working) return
        createFailure = null
        // A run already shown as a worked entry in this thread leaves the composer fields as they
        // are.
        val here = chat.entries.any { it is BuilderEntry.Worked && it.runId == runId }
        if (!here) {
            // A turn not in this thread: show what was asked in place of the empty composer.
            request = text.trim().take(4000)
            label = ""
            space = null
        }
        if (chat.resume(runId, text, api.runs)) settle()
    }

    /** Open a cap by its id. */
    fun open(capId: String) {
        pre(capId.isNotEmpty()) { "a cap, by its id" }
        made = capId
        checkInvariant()
    }

    /** Make the previewed cap. */
    suspend fun create(api: CapsApi) {
        val preview = step as? AuthorStep.Preview ?: return
        if (working) return
        // Without a label, the trimmed request names the cap.
        val name = label.trim().takeIf { it.isNotEmpty() } ?: request.trim()
        createFailure = null
        val org = madeIn
        creating = true
        try {
            when (val done = CapsModel.attempt { api.makeFromPreview(preview.versionId, name, lifetime, org) }) {
                is CapsOutcome.Value -> made = done.value
                is CapsOutcome.Refused -> createFailure = done.error
            }
        } catch (e: Throwable) {
            // Anything thrown during the make still shows a failure.
            creating = false
            createFailure = ChiefError.wentWrong()
            throw e
        }
        creating = false
        checkInvariant()
    }

    /** Forget the request, label, failure, made cap and thread; the space too unless [keepSpace]. */
    fun reset(keepSpace: Boolean = false) {
        pre(!creating) { "a call that runs is not forgotten" }
        request = ""
        label = ""
        createFailure = null
        made = null
        // The semicolons end the if: only clearing the space depends on keepSpace, while the
        // thread is always reset and the invariant always checked.
        if (!keepSpace) space = null; chat.reset(); checkInvariant()
    }

    /** Begin a cap for [space], if nothing is under way. */
    fun begin(space: CapSpace?): Boolean {
        // Refused while anything is in flight or the thread holds entries, so a conversation under
        // way is never moved to another space.
        if (working || chat.entries.isNotEmpty()) return false
        // A different space drops the old draft; beginning again for the same space keeps it.
        if (this.space != space) {
            request = ""
            label = ""
            createFailure = null
        }
        this.space = space
        checkInvariant()
        post(this.space == space && chat.entries.isEmpty()) { "a cap begun for the space asked" }
        return true
    }

    fun settle() {
        (step as? AuthorStep.Made)?.let { made = it.capId }
        checkInvariant()
    }

    /** The one caller-independent invariant — nothing made from nothing. */
    fun checkInvariant() {
        invariant(made == null || chat.entries.isNotEmpty()) { "a cap is made from a conversation" }
    }

    companion object
}
