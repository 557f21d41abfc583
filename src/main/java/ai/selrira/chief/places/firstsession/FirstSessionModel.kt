package ai.selrira.chief.places.firstsession

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.FirstAnswerChoice
import ai.selrira.chief.client.places.FirstQuestion
import ai.selrira.chief.client.places.FirstSession
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * State of the first-day chat and its connect sheet.
 */
internal class FirstSessionModel(
    private val scope: CoroutineScope,
) {
    /** The paired server; null until [connect]. */
    private var api: ChiefApi? = null

    var session: FirstSession? by mutableStateOf(null)

    /** The first read has answered. */
    var settled: Boolean by mutableStateOf(false)
    var sending: String? by mutableStateOf(null)
    var answerProblem: String? by mutableStateOf(null)

    var inviting: Boolean by mutableStateOf(false)
    var inviteProblem: String? by mutableStateOf(null)
    var inviteDone: String? by mutableStateOf(null)

    var connecting: Boolean by mutableStateOf(false)
    var connectProblem: String? by mutableStateOf(null)

    var awaitingConsent: Boolean by mutableStateOf(false)

    var sheet: FirstSessionSheet? by mutableStateOf(null)

    /** Called when the meeting answer to the task question was sent. */
    var onTaskSent: (() -> Unit)? = null

    /** Pairs a server; a different server starts from a clean screen. */
    fun connect(api: ChiefApi) {
        // On the first pairing this.api is null, so this always clears. Re-pairing the same server
        // keeps the screen as it is.
        if (this.api?.server != api.server) clear()
        this.api = api
        checkInvariant()
    }

    /** The paired server is gone; drop every screen so a fresh pairing starts clean. */
    fun reset() {
        clear()
        api = null
        checkInvariant()
    }

    /** Every screen field back to its fresh value (not [api]). */
    private fun clear() {
        session = null
        settled = false
        sending = null
        answerProblem = null
        inviting = false
        inviteProblem = null
        inviteDone = null
        connecting = false
        connectProblem = null
        awaitingConsent = false
        sheet = null
    }

    /** Opening the connect sheet speaks again: clear last attempt's words. */
    fun opening() {
        inviteProblem = null
        inviteDone = null
        connectProblem = null
        checkInvariant()
    }

    suspend fun read() {
        // Kept locally so the server compared after the call is the one that was asked.
        val api = api ?: return
        try {
            val read = api.firstSession.read()
            // The server changed while reading; this answer belongs to the old one.
            if (this.api?.server != api.server) return
            session = read
        } catch (error: ChiefError) {
            // A failed read keeps the session as it was.
        } finally {
            // A failed read still settles, but only for the server that was asked. An answer from
            // a replaced server leaves the new one unsettled.
            if (this.api?.server == api.server) settled = true
        }
        checkInvariant()
    }

    /** An unfinished first day: it reads back nothing, or a card or team step is open. */
    val unfinished: Boolean
        get() {
            // No session yet, before the first read or after reads that all failed, counts as
            // unfinished.
            val current = session ?: return true
            return current.card != null || current.team != null
        }

    /** One example answer: rendered instantly, sent to the chief behind it. */
    fun answer(
        question: FirstQuestion,
        choice: FirstAnswerChoice,
        conversationId: String,
    ) {
        pre(conversationId.isNotEmpty()) { "a conversation by its id" }
        val api = api ?: return
        // One answer at a time: a tap while one is in flight is dropped. sending holds the id of
        // that choice.
        if (sending != null) return
        sending = choice.id
        // Cleared as sending is set, so the invariant of no problem while sending holds.
        answerProblem = null
        scope.launch {
            try {
                val result = api.firstSession.answer(conversationId, question.id, choice.id)
                // The server changed while answering; this answer belongs to the old one.
                if (this@FirstSessionModel.api?.server != api.server) return@launch
                session = result.session
                // Picking meeting on the task question filed the task.
                if (result.sent && question.id == "task" && choice.id == "meeting") onTaskSent?.invoke()
            } catch (error: ChiefError) {
                if (this@FirstSessionModel.api?.server == api.server) answerProblem = error.message
            } finally {
                if (this@FirstSessionModel.api?.server == api.server) sending = null
            }
            checkInvariant()
        }
    }

    /** Sends invites to the typed teammates; true once they went. */
    suspend fun invite(teammatesField: String): Boolean {
        val typed = teammatesField.trim()
        val api = api ?: return false
        // Blank input, or more than 4000 characters after trimming, is refused without calling the
        // chief and leaves earlier messages as they are.
        if (inviting || typed.isEmpty() || typed.length > 4000) return false
        inviting = true
        inviteProblem = null
        inviteDone = null
        try {
            api.firstSession.invite(typed)
            // Cleared before inviteDone is set and before read(), whose invariant check rejects
            // inviteDone while inviting is still true.
            inviting = false
            inviteDone = "Invites are on their way. You'll hear when someone joins."
            // read() catches ChiefError itself, so a failed refresh still reports the invites as
            // sent.
            read()
        } catch (error: ChiefError) {
            inviteProblem = error.message
            return false
        } finally {
            inviting = false
            checkInvariant()
        }
        return true
    }

    /**
     * Asks the chief for Google's consent page and returns its link. Null
     * means there is none; a reason the chief gave is in [connectProblem].
     */
    suspend fun googleConsent(reassurance: String): String? {
        pre(reassurance.isNotEmpty()) { "the words shown before consent" }
        val api = api ?: return null
        // A second request while one runs returns null without touching connectProblem.
        if (connecting) return null
        connecting = true
        connectProblem = null
        try {
            val added = api.keys.addGoogleFirstRead(reassurance)
            val url = added.openUrl
            // A reply without a link is still reported, so the sheet can say why there is nothing
            // to open.
            if (url == null) connectProblem = "Chief's answer named no page to continue on."
            return url
        } catch (error: ChiefError) {
            connectProblem = error.message
            return null
        } finally {
            connecting = false
            checkInvariant()
        }
    }

    /**
     * A sign-in came back cancelled with Google still outstanding: say
     * nothing has been connected.
     */
    fun stoppedBeforeGoogle() {
        pre(session?.welcome != null) { "Welcome is still offered" }
        connectProblem =
            "Google isn't connected yet: the sign-in stopped before Google " +
                "finished, so nothing changed. Connect Google again whenever " +
                "you're ready, or skip for now."
        checkInvariant()
    }

    fun checkInvariant() {
        invariant(sending == null || answerProblem == null) {
            "an answer on its way has no problem yet"
        }
        invariant(!inviting || inviteDone == null) {
            "invitations on their way have not gone yet"
        }
    }
}
