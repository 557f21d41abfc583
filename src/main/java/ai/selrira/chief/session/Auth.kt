/*
 * Keeps the phone's sign-in state and changes it one step at a time. start, check, install,
 * signOut and move hand their work to change, which runs it on the main-thread scope under a mutex
 * and then calls settle. settle points the session client at the stored credential's server and
 * publishes SIGNED_IN or SIGNED_OUT. retire and end take a sign-in down in a fixed order: screens,
 * push, session, stored credential, widget, server logout, then local data. state, server and
 * changing are Compose state, and generation lets callers drop requests made against an older
 * state.
 */
package ai.selrira.chief.session

import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefError.Code
import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.client.SignInGrant
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.places.chat.ChatSavedHistory
import ai.selrira.chief.push.ChiefPush
import ai.selrira.chief.session.AuthState.BOOTING
import ai.selrira.chief.session.AuthState.SIGNED_IN
import ai.selrira.chief.session.AuthState.SIGNED_OUT
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.Notices
import ai.selrira.chief.widget.WaitingWidget
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Auth(private val process: ChiefApplication) {
    /**
     * SupervisorJob keeps one failed change from cancelling the scope, so later changes can still
     * launch.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + Boundary.work)
    /**
     * Held around every change body, so only one change runs at a time.
     */
    private val one: Mutex = Mutex()
    /**
     * Stores the first start job, so repeated or overlapping start calls join the same work
     * instead of launching it again.
     */
    private var starting: Job? = null
    /**
     * Goes up by one for each change that passes its generation check. If a caller read 4 and a
     * signOut then made it 5, its install or move with 4 returns false without acting.
     */
    var generation: Long = 0
        private set
    var screens: AccountScreens? = null

    var state by mutableStateOf(initialState())
        private set
    var server by mutableStateOf(process.settings.server)
        private set
    /**
     * True from the moment a change passes its check until settle finishes, whether or not the
     * change failed.
     */
    var changing by mutableStateOf(false)

    /**
     * Shows SIGNED_IN at once only if the current client serves the stored credential; otherwise
     * the state stays BOOTING until start's change settles it.
     */
    private fun initialState(): AuthState {
        val stored = process.tokens.credential
        return if (stored != null && process.session.serves(stored)) SIGNED_IN else BOOTING
    }

    private fun checkInvariant() {
        val stored = process.tokens.credential
        // Run after each settle: the shown state must match whether a credential is stored, and a
        // stored credential must belong to the configured server's origin.
        invariant((state == SIGNED_IN) == (stored != null) && process.session.serves(stored)) {
            "what shows is the stored sign-in, with a client that can use it"
        }
        invariant(stored == null || stored.server == process.settings.server.origin) {
            "a sign-in is only ever used on its own server"
        }
    }

    suspend fun start() {
        (starting ?: scope.launch {
            change {
                // With a credential present nothing is erased, and the change only settles.
                if (process.tokens.credential == null) erase()
            }
        }.also { starting = it }).join()
        // Runs after the join, so the state is already settled here.
        if (process.tokens.leftOlder && state == SIGNED_OUT) {
            Notices.say("Sign in again. Chief couldn't tell which account this phone was signed in to.")
        }
    }

    suspend fun check() {
        val stored = process.tokens.credential ?: return
        try {
            process.session.refreshAccessToken()
        } catch (error: ChiefError) {
            // Only unauthorized or device_forbidden mean the sign-in was refused; any other error
            // leaves everything as it is.
            if (error.code != Code.UNAUTHORIZED && error.reason != "device_forbidden") return
            change {
                // Identity check: if another change swapped the credential while the refresh ran,
                // the refusal concerns an older sign-in and nothing is retired.
                if (process.tokens.credential === stored) retire(reading = true)
            }
        }
    }

    /**
     * Generation-gated. It takes down any current sign-in, then stores the new credential; fresh
     * makes settle call screens with entered set to true.
     */
    suspend fun install(server: ChiefServer, grant: SignInGrant, generation: Long): Boolean =
        change(generation, fresh = true) {
            retire()
            process.tokens.replace(process.tokens.credential, Credential.of(server.origin, grant))
        }

    suspend fun signOut(): Boolean = change { retire() }

    /**
     * If the server can't be saved, the move still stands, but the ChiefError makes change show
     * the message and return false after settling.
     */
    suspend fun move(server: ChiefServer, generation: Long): Boolean = change(generation) {
        retire()
        process.tokens.replace(null, null)
        point(server)
        if (!process.settings.saved) {
            throw ChiefError(
                Code.UNAVAILABLE,
                "Chief couldn't save the new server on this phone. Check it when you next open Chief."
            )
        }
    }

    private suspend fun end(reading: Boolean) {
        val closing = process.session
        // state reads BOOTING during teardown; settle later sets SIGNED_OUT.
        state = BOOTING
        screens?.leave()
        HeldAllows.clear()
        ChiefPush.forgetSession(process)
        if (!reading) {
            ChiefPush.clear(process, closing)
        }
        closing.retire()
        // Retry until the stored sign-in is cleared without racing another writer.
        var boot: Credential? = process.tokens.credential
        // replace returns false when the stored value is no longer boot, so the loop rereads until
        // it clears the current value. boot ends up holding what was actually removed.
        while (!process.tokens.replace(boot, null)) {
            boot = process.tokens.credential
        }
        try {
            WaitingWidget.accountGone(process)
        } catch (failure: Throwable) {
            if (!Boundary.contains(failure)) throw failure
        }
        val gone = boot
        val origin = gone?.let { ChiefServer.parse(it.server) }
        // reading (true when a refresh was refused) skips the push clear above and this logout. A
        // fresh client is used because the old session is already retired.
        if (!reading && gone != null && origin != null) {
            try {
                SessionClient(origin, process.tokens).signIn.logout(gone.refresh, gone.deviceId)
            } catch (failure: Throwable) {
                if (!Boundary.contains(failure)) throw failure
            }
        }
        // Comes last because erase requires that no credential is stored.
        erase()
    }

    private suspend fun erase() {
        invariant(process.tokens.credential == null) { "only a signed-out phone's reading is erased" }
        // A failure that Boundary contains counts as not erased, the same as a false result.
        val history = try {
            ChatSavedHistory(File(process.filesDir, "chat-reading")).eraseAll()
        } catch (failure: Throwable) {
            if (!Boundary.contains(failure)) throw failure
            false
        }
        val pictures = try {
            process.pictures.clear()
        } catch (failure: Throwable) {
            if (!Boundary.contains(failure)) throw failure
            false
        }
        if (!history || !pictures) {
            Notices.say(
                "You're signed out, but Chief couldn't delete everything it kept on this phone. " +
                    "It will try again the next time it starts."
            )
        }
    }

    suspend fun retire(reading: Boolean = false) {
        val stored = process.tokens.credential
        if (stored == null) {
            // Even with no credential, a leftover push_session record is dropped before local data
            // is erased.
            if (process.tokens.load("push_session") != null) ChiefPush.forgetSession(process)
            return erase()
        }
        try {
            end(reading)
        } catch (failure: Throwable) {
            // The notice appears only for failures that Boundary.fails accepts and only if a
            // credential survived. The failure is always rethrown, so change sees it.
            if (Boundary.fails(failure)) {
                try {
                    if (process.tokens.credential != null) {
                        Notices.say(
                            "Something went wrong, so you're still signed in on this phone. " +
                                "Check before you try again."
                        )
                    }
                } catch (notice: Throwable) {
                    if (!Boundary.contains(notice)) throw notice
                }
            }
            throw failure
        }
    }

    private fun settle(client: SessionClient, entered: Boolean) {
        val before = state
        val stored = process.tokens.credential
        val origin = stored?.let { ChiefServer.parse(it.server) } ?: process.settings.server
        // Repoints when the credential's server differs from the settings, or when the client
        // doesn't serve it. With no credential, origin falls back to the configured server.
        if (origin != process.settings.server || !process.session.serves(stored)) {
            point(origin)
        }
        state = if (stored == null) SIGNED_OUT else SIGNED_IN
        checkInvariant()
        // After install, end has left state at BOOTING, so before is BOOTING and now SIGNED_IN,
        // and screens are told with entered true.
        if (stored != null && (before != state || process.session !== client)) {
            try {
                screens?.entered(entered)
            } catch (failure: Throwable) {
                if (!Boundary.contains(failure)) throw failure
            }
        }
    }

    private suspend fun change(
        generation: Long? = null,
        fresh: Boolean = false,
        act: suspend () -> Unit,
    ): Boolean {
        val decided = CompletableDeferred<Boolean>()
        // The body runs in the scope, not in the caller's coroutine, so cancelling the caller
        // doesn't stop a change halfway; the caller only waits on decided.
        scope.launch {
            one.withLock {
                // A change started against an older generation is dropped.
                if (generation != null && generation != this@Auth.generation) {
                    decided.complete(false)
                    return@withLock
                }
                this@Auth.generation += 1
                changing = true
                val closing = process.session
                // The failure is held so that settle still runs and decided is always completed.
                val mishap = try {
                    act()
                    null
                } catch (failure: Throwable) { failure }
                if (mishap == null) {
                    try {
                        settle(closing, entered = fresh)
                    } finally {
                        changing = false
                        decided.complete(true)
                    }
                } else {
                    try {
                        // A ChiefError is shown and swallowed, and change returns false. Any other
                        // throwable is rethrown inside the launched job after decided is
                        // completed.
                        if (mishap is ChiefError) Notices.say(mishap.message)
                    } finally {
                        try {
                            settle(closing, entered = false)
                        } finally {
                            changing = false
                            decided.complete(false)
                        }
                    }
                    if (mishap !is ChiefError) throw mishap
                }
            }
        }
        return decided.await()
    }

    private fun point(server: ChiefServer) {
        // The old client is retired before the new one takes its place. settings are written only
        // when the server actually differs.
        process.session.retire()
        if (process.settings.server != server) {
            process.settings.server = server
        }
        process.session = SessionClient(server, process.tokens, activeOrg = process.activeOrg)
        this.server = server
    }
}
