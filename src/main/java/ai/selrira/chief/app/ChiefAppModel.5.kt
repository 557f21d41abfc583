package ai.selrira.chief.app

import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.client.HandoffLink
import ai.selrira.chief.client.Pkce
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.session.AccountScreens
import ai.selrira.chief.session.Auth
import ai.selrira.chief.session.AuthState
import ai.selrira.chief.session.PhoneSignInActivity
import ai.selrira.chief.session.PhoneSignInRequest
import ai.selrira.chief.session.PhoneSignInSource
import ai.selrira.chief.session.SessionClient
import ai.selrira.chief.session.SettingsStore
import ai.selrira.chief.session.TokenStore
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class ChiefAppModel(application: Application) : AndroidViewModel(application), AccountScreens {

    val process: ChiefApplication = application as ChiefApplication

    val tokens: TokenStore
    val settings: SettingsStore

    val auth: Auth

    val scope: CoroutineScope = viewModelScope + Boundary.work

    suspend fun signIn(email: String, password: String) {
        pre(email.isNotEmpty() && password.isNotEmpty()) { "an email and a password" }

        if (authState != AuthState.SIGNED_OUT) return
        // A phone sign-in being redeemed already holds the credential seat.
        if (phoneSignIn is PhoneSignInActivity.Redeeming) return

        // The generation at the start; install() gets it, and an error from an older
        // generation is not reported.
        val generation = auth.generation

        signInError = null

        try {
            // The email is trimmed, but the password is sent exactly as typed.
            val grant = session.signIn.password(email.trim(), password, session.device(deviceName()))
            auth.install(server, grant, generation)
        } catch (error: ChiefError) {
            if (generation == auth.generation) signInError = error.message
        }
    }

    // The PKCE verifier is this phone's half of the bargain. It lives in the token
    // store until the code comes back.

    fun beginGoogle(): String? {
        // Refuse the same way `signIn` does.
        if (authState != AuthState.SIGNED_OUT) return null
        if (phoneSignIn is PhoneSignInActivity.Redeeming) return null

        val verifier = Pkce.verifier()
        tokens.save("pending_pkce_verifier", verifier)
        googlePending = true
        signInError = null

        val start = session.signIn.googleUrl(Pkce.challenge(verifier)).toString()

        // The sign-in URL has to point at the configured server.
        post(start.startsWith(server.origin)) { "Google's sign-in starts on this phone's server" }

        return start
    }

    // The browser was closed without finishing. The verifier stays in the store.
    fun googleAbandoned() {
        googlePending = false
    }

    // A code can only be redeemed against a server, so this has to boot first.
    suspend fun completeGoogle(code: String?) {
        boot()

        val verifier = tokens.load("pending_pkce_verifier")
        // The pending flag ends whether or not a code came back.
        googlePending = false
        // The verifier is removed as soon as it is read, so each one can be redeemed at most once,
        // even when the steps below return early.
        verifier?.let { tokens.delete("pending_pkce_verifier") }

        // Booting may have signed someone in already; then there is nothing to install.
        if (authState != AuthState.SIGNED_OUT) return

        if (code.isNullOrEmpty() || verifier == null) {
            signInError = "Sign-in didn't come back with a code. Try again."
            return
        }

        val generation = auth.generation
        try {
            val grant = session.signIn.exchange(code, verifier, session.device(deviceName()))
            auth.install(server, grant, generation)
        } catch (error: ChiefError) {
            if (generation == auth.generation) signInError = error.message
        }
    }

    suspend fun signOut() {
        auth.signOut()
        // Let a hand-off that was held back go now.
        resumeQueuedHandoff()
    }

    // ── Server setting ──────────────────────────────────────

    // The new server is probed with a throwaway client before moving to it.

    suspend fun reconfigure(server: ChiefServer) {
        // Choosing the current server again does nothing, not even a probe.
        if (server == settings.server) return

        // The probe and the move it authorizes are one operation: the generation
        // captured before probing is the one handed to move().
        val generation = auth.generation
        // The probe shares the token store and active organization but is never installed; only
        // move() switches the real client.
        val probe = SessionClient(server, tokens, organizationScope = process.activeOrg)

        try {
            probe.signIn.probe()
        } catch (error: ChiefError) {
            if (generation == auth.generation) loadError = error.message
            return
        }

        // loadError is cleared only when move() accepts the generation, but a held hand-off is
        // resumed either way.
        if (auth.move(server, generation)) loadError = null
        resumeQueuedHandoff()
    }

    // ── Phone hand-off ──────────────────────────────────────

    fun receivePhoneHandoff(link: HandoffLink, source: PhoneSignInSource = PhoneSignInSource.LINK) {
        if (phoneSignIn is PhoneSignInActivity.Redeeming) return

        // Still booting: hold the hand-off until the state is known.
        if (authState == AuthState.BOOTING) {
            // Only the latest held hand-off is kept; one that arrived earlier while booting is
            // replaced.
            queuedHandoff = link to source
            return
        }

        // Any earlier failure is dropped before a new hand-off starts.
        phoneSignIn = PhoneSignInActivity.Idle
        // Whether the user is asked first depends on the current server and on whether a
        // credential is already stored.
        val request = PhoneSignInRequest(link, settings.server, tokens.credential != null, source)
        if (request.needsConfirmation) {
            phoneSignInRequest = request
            return
        }

        phoneSignInRequest = null
        scope.launch { redeem(request) }
    }

    fun answerPhoneSignIn(request: PhoneSignInRequest, accepted: Boolean) {
        // Only the request that was answered is cleared; a newer one that replaced it on screen
        // stays. A declined request is cleared too.
        if (phoneSignInRequest?.id == request.id) phoneSignInRequest = null
        if (!accepted) return

        scope.launch {
            // If the state changed while the question was shown, treat it as a fresh hand-off.
            if (describesCurrentState(request)) {
                redeem(request)
            } else {
                // Going back through receivePhoneHandoff may hold it again, ask again, or redeem
                // it straight away.
                receivePhoneHandoff(request.link, request.source)
            }
        }
    }

    fun dismissPhoneSignInFailure() {
        // Only a failure is cleared; a redemption in progress is left alone.
        if (phoneSignIn is PhoneSignInActivity.Failed) {
            phoneSignIn = PhoneSignInActivity.Idle
        }
    }

    // Holds a hand-off that arrived while BOOTING.
    var queuedHandoff: Pair<HandoffLink, PhoneSignInSource>? = null
}
