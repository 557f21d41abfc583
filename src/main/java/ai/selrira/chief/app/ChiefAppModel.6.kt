package ai.selrira.chief.app

import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.HandoffLink
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.account.YourPhoto
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.session.AccountScreens
import ai.selrira.chief.session.Auth
import ai.selrira.chief.session.AuthState
import ai.selrira.chief.session.PhoneSignInActivity
import ai.selrira.chief.session.PhoneSignInFailure
import ai.selrira.chief.session.PhoneSignInRequest
import ai.selrira.chief.session.PhoneSignInSource
import ai.selrira.chief.session.SessionClient
import ai.selrira.chief.session.SessionIdentity
import ai.selrira.chief.session.SettingsStore
import ai.selrira.chief.session.TokenStore
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.ShellAccount
import ai.selrira.chief.shell.ShellMenuItem
import ai.selrira.chief.shell.ShellPerson
import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class ChiefAppModel(
    application: Application,
    val process: ChiefApplication,
    val settings: SettingsStore,
    val tokens: TokenStore,
    val auth: Auth,
    val firstRunGate: FirstRunGate,
    val chat: ChatModel,
    val photo: YourPhoto,
) : AndroidViewModel(application), AccountScreens {

    /** A handoff that arrived while startup was still settling, held until it has. */
    var queuedHandoff: Pair<HandoffLink, PhoneSignInSource>? = null

    val scope = viewModelScope + Boundary.work

    /** Try a failed phone sign-in again, from the link itself if the app has moved since. */
    fun retryPhoneSignIn(request: PhoneSignInRequest) {
        // The failure is cleared first so the retry does not show the old error while it runs.
        dismissPhoneSignInFailure()
        scope.launch {
            // An unchanged app redeems the same request; otherwise the link is taken in afresh so
            // it is judged against the new server and session.
            if (describesCurrentState(request)) {
                redeem(request)
            } else {
                receivePhoneHandoff(request.link, request.source)
            }
        }
    }

    fun rejectPhoneSignIn(rejection: HandoffLink.Rejection) {
        // A null request means a rejected link offers no retry.
        phoneSignIn = PhoneSignInActivity.Failed(
            PhoneSignInFailure.Link(rejection),
            null,
        )
    }

    /** Whether the app has not changed under [request] since it was offered. */
    fun describesCurrentState(request: PhoneSignInRequest): Boolean =
        request.currentServer == settings.server && request.replacesSession == (tokens.credential != null)

    /** Act on a handoff that arrived while startup was still settling, now that it has. */
    fun resumeQueuedHandoff() {
        // While booting this returns without touching the queue, so a later call can still act on
        // it.
        if (authState == AuthState.BOOTING) return
        val (link, source) = queuedHandoff ?: return
        // Cleared before acting so a handoff queued again while it is received is not thrown away.
        queuedHandoff = null
        receivePhoneHandoff(link, source)
    }

    /** Finish a sign-in whose code is being redeemed, while the session is still at [generation]. */
    suspend fun redeemed(request: PhoneSignInRequest, generation: Long) {
        pre(phoneSignIn is PhoneSignInActivity.Redeeming) { "the code shows as being redeemed" }
        val session = request.link
        // A server being switched to is not the current one, so the client has to be
        // for the one the code named.
        val transport = if (request.switchesServer) {
            SessionClient(session.server, tokens, activeOrgId = process.activeOrg)
        } else {
            this.session
        }
        val granted = try {
            transport.signIn.redeem(session.code, transport.device(deviceName()))
        } catch (error: ChiefError) {
            // The session moved on while the request was out; its failure is stale.
            if (generation != auth.generation) {
                phoneSignIn = PhoneSignInActivity.Idle
                return
            }
            // Only a retryable failure keeps the request for another try.
            val failure = PhoneSignInFailure.of(error, request.newHost)
            phoneSignIn = PhoneSignInActivity.Failed(
                failure,
                if (failure.retryable) request else null,
            )
            return
        }
        // A session or server that moved while the request was in flight makes it
        // stale, and a stale sign-in does not get to land a new session.
        if (generation != auth.generation || !describesCurrentState(request)) {
            phoneSignIn = PhoneSignInActivity.Idle
            return
        }
        try {
            val installed = auth.install(session.server, granted, generation)
            val conversation = granted.returnConversationId
            // The conversation link is followed only if this install landed and the app is still
            // signed in as the granted user on the code's server.
            if (installed && conversation != null &&
                authState == AuthState.SIGNED_IN &&
                accountId == granted.userId &&
                settings.server == session.server
            ) {
                handleUrl(
                    Uri.Builder()
                        .scheme("chief")
                        .authority("chat")
                        .appendQueryParameter("conversation", conversation)
                        .appendQueryParameter("user_id", granted.userId)
                        .appendQueryParameter("server_origin", session.server.origin)
                        .build()
                        .toString(),
                )
            }
        } finally {
            // Runs even when install or the deep link throws, so the sign-in never stays stuck
            // showing Redeeming.
            phoneSignIn = PhoneSignInActivity.Idle
        }
    }

    fun showFirstRun(accountId: String) {
        pre(accountId.isNotEmpty()) { "the first run is an account's" }
        val name = SessionIdentity.of(tokens.credential?.access)?.name
        // The first word of the trimmed name, so "  Ada  Lovelace " gives "Ada"; a blank name
        // gives "" and no credential or identity gives null.
        firstRun = FirstRun(accountId, settings.server.origin, name?.trim()?.split(Regex("\\s+"))?.firstOrNull())
    }

    /** Show first run again for the signed-in account if its gate still says it is pending. */
    fun resumeFirstRunIfPending() {
        val accountId = accountId ?: return
        // The gate is kept per account and server origin, so the same account on another server
        // has its own first run.
        if (firstRunGate.phase(accountId, settings.server.origin) == FirstRunGate.Phase.PENDING) {
            showFirstRun(accountId)
        }
    }

    suspend fun readFirstSession() {
        chat.firstSession.connect(session.places)
        chat.firstSession.read()
    }

    /**
     * Close first run, recording it as complete first, and optionally reveal the
     * account's conversations.
     */
    fun finishFirstRun(openChat: Boolean) {
        val done = firstRun ?: return
        // Recorded before closing, so a later resumeFirstRunIfPending does not show it again.
        firstRunGate.complete(done.accountId, done.origin)
        firstRun = null
        if (openChat) {
            chat.focus = ChatModel.Focus.THREAD
            place = Place.CONVERSATIONS
        }
    }

    // The shell's account menu: the person with their photo, settings and sign out.
    override val shellAccount: ShellAccount?
        get() {
            // With no person known, the menu still shows "You".
            val who = person ?: ShellPerson("You")
            return ShellAccount(
                ShellPerson(who.name, who.email, photo.picture),
                menu = listOf(
                    ShellMenuItem("Settings") { showingSettings = true },
                    ShellMenuItem("Sign out", destructive = true) { scope.launch { signOutFromShell() } },
                ),
                onOpenPhoto = photo::open,
                onOpenSettings = { showingSettings = true },
            )
        }

}
