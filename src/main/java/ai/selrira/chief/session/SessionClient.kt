package ai.selrira.chief.session

import ai.selrira.chief.client.AccessTokenProvider
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefHttp
import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.client.DeviceRegistration
import ai.selrira.chief.client.DirectoryTimeoutPhase
import ai.selrira.chief.client.DirectoryTimeoutTrace
import ai.selrira.chief.client.OrgSource
import ai.selrira.chief.client.SignInApi
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Hands out access tokens for the credential bound to one server, and renews
 * them through a single shared refresh per refresh token. Callers work with
 * identity and never see the refresh token.
 */
class SessionClient(
    val server: ChiefServer,
    private val store: TokenKeeper,
    private val http: ChiefHttp = ChiefHttp(),
    activeOrg: OrgSource = OrgSource { null },
) : AccessTokenProvider {

    // Captured once: a credential stored later, or one for another origin, never becomes bound, so
    // mine() then reports signed out.
    private val bound = store.credential?.takeIf { it.server == server.origin }

    // Volatile so a retire() on one thread is seen by callers and refreshes on others.
    @Volatile private var active = true

    val places = ChiefApi(server, this, http, activeOrg)

    val signIn: SignInApi get() = SignInApi(server, http)

    /**
     * The signed-in person's id from the credential bound when this client was
     * made, or null when this client holds no credential for its server.
     */
    val userId: String? get() = bound?.userId

    fun device(name: String): DeviceRegistration {
        pre(name.isNotBlank()) { "the device has a name" }
        return DeviceRegistration(
            store.stableDeviceId(),
            store.stableInstallId(),
            name,
            "android",
        )
    }

    /**
     * Whether a late answer for [credential] may still be handed on. True
     * only while the session is live and [credential] is the one this client
     * is bound to.
     */
    fun serves(credential: Credential?): Boolean =
        active && bound?.id == credential?.id

    /**
     * Ends the session. Every call after this throws `CancellationException`,
     * so no phase after this line ever hands an answer on.
     */
    fun retire() {
        active = false
        post(!active) { "the client is over" }
    }

    /** The stored credential, as long as the session is live and it is still the bound one. */
    fun mine(): Credential {
        if (!active) throw CancellationException("the session ended")
        val credential = store.credential
        if (credential != null && credential.id == bound?.id) return credential
        throw ChiefError(ChiefError.Code.UNAUTHORIZED, "You're signed out.")
    }

    /** The held access token, or a renewed one when none is held. */
    override suspend fun accessToken(): String {
        val current = mine()
        return current.access ?: renew(current)
    }

    override suspend fun renewAccessToken(staleAccessToken: String?): String {
        val current = mine()
        // A held token that differs from the rejected one means someone already renewed, so it is
        // reused without a round trip.
        current.access?.takeIf { it != staleAccessToken }?.let { return it }
        return renew(current)
    }

    suspend fun refreshAccessToken(): String = renew(mine())

    /**
     * Fetches an access token with the refresh token currently on the phone.
     * Calls that find a fetch underway join it. The lookup and the start happen
     * under one lock, so two callers never start two refreshes for one token.
     * When the stored refresh token has already moved on from [stale], its
     * access token is handed back without a fetch.
     */
    suspend fun renew(stale: Credential): String {
        var runsNow = false
        val flight = synchronized(flights) {
            val current = mine()
            // This return leaves renew itself. When the refresh token moved on but holds no access
            // token, it falls through and refreshes with the current one.
            if (current.refresh != stale.refresh) current.access?.let { return it }
            // Keyed by the current refresh token, which may be null, hence the nullable map key.
            flights[current.refresh] ?: CompletableDeferred<String>().also {
                flights[current.refresh] = it
                runsNow = true
                // Only launches, so the lock is held briefly; the wait happens below, outside it.
                fetch(current, it)
            }
        }
        // Joining work someone else starts is the classic way a caller waits on
        // a connection it does not own, so the trace learns which side this
        // call is on before it parks here.
        coroutineContext[DirectoryTimeoutTrace]?.let {
            it.phase = if (runsNow) DirectoryTimeoutPhase.RENEWAL else DirectoryTimeoutPhase.JOINED_RENEWAL
        }
        // Every joiner gets the same token or the same failure.
        val token = flight.await()
        // A refresh in flight can legitimately settle a moment after the client
        // is over. Its answer is dropped and its caller told "over", never
        // handed a token that nothing of ours is any longer holding.
        if (!active) throw CancellationException("the session ended")
        return token
    }

    /**
     * Starts the refresh for [stale] on the shared scope, so it outlives the
     * caller that started it. The caller holds the [flights] lock.
     */
    fun fetch(stale: Credential, deferred: CompletableDeferred<String>) {
        pre(Thread.holdsLock(flights) && stale.server == server.origin) {
            "a refresh starts once, on its own server"
        }
        refreshes.launch {
            // Any failure is caught here and handed to every waiter through the deferred instead
            // of ending the coroutine.
            val outcome = runCatching { stale.renewed(signIn.refresh(stale.refresh, stale.deviceId, store.stableInstallId())) }
            // Storing the new credential and dropping the flight under one lock keeps another
            // caller from seeing no flight while the old refresh token is still stored, which
            // would start a second refresh with it.
            synchronized(flights) {
                outcome.onSuccess { store.replace(stale, it) }
                flights.remove(stale.refresh)
            }
            // A refreshed credential with no access token fails all waiters, though the store has
            // already taken it.
            outcome.mapCatching { checkNotNull(it.access) }
                .onSuccess { deferred.complete(it) }
                .onFailure { deferred.completeExceptionally(it) }
        }
    }

    // Shared by every client in the process: the map is also the lock, and flights key on refresh
    // token across servers.
    companion object {
        /** The scope refreshes run in, apart from any caller's own. */
        private val refreshes = CoroutineScope(
            SupervisorJob() + Dispatchers.IO + Boundary.quietWork,
        )

        /**
         * A fetch in flight for each refresh token, so callers holding the same
         * one share a single round trip.
         */
        val flights = HashMap<String?, CompletableDeferred<String>>()
    }
}
