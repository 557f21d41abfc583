package ai.selrira.chief.places.keys

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.KeyService
import ai.selrira.chief.client.places.MadeWith
import ai.selrira.chief.client.places.OfficialAdded
import ai.selrira.chief.client.places.ServiceConnected
import ai.selrira.chief.client.places.ServiceShown
import ai.selrira.chief.client.places.ServiceWay
import ai.selrira.chief.client.places.ServicesApi
import ai.selrira.chief.client.places.WaySignIn
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.net.URLEncoder

import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * The service page's state and every move it makes: connect, choose a way,
 * come back from signing in, remove.
 *
 * The claims: the loaded service is the one the page was opened on; a way
 * picked is the service's own; what was connected and why connecting failed
 * never show at the same time; connecting only ever sends the service page's
 * own fields; and a service is only ever removed as one of the org's own
 * connectors.
 */
class ServiceModel(
    val serviceId: String,
    private val api: ChiefApi,
    private val madeIn: () -> String?,
    private val made: (String) -> Unit,
    /** After something was saved or removed: what holds things re-reads. */
    private val changed: suspend () -> Unit,
) {
    /** The privacy page's part about memory. */
    val privacyMemoryPage: String
        get() = api.server.origin + "/privacy#memory"

    /** Counts reads, so an abandoned one can tell whether it is still the latest. */
    private var loads = 0

    var shown: KeySection<ServiceShown> by mutableStateOf<KeySection<ServiceShown>>(KeySection.Loading)
        private set

    /** Which way was chosen, if one was. */
    var chosenWayId: String? by mutableStateOf<String?>(null)
        private set

    /** The token, or the password. */
    var secret: String by mutableStateOf("")
    var username: String by mutableStateOf("")
    var clientId: String by mutableStateOf("")
    var clientSecret: String by mutableStateOf("")
    /** Keyed by the field’s name: what the chosen way needs about the site. */
    val site = mutableStateMapOf<String, String>()

    /** Why connecting or removing did not work, for the page to print. */
    var problem: String? by mutableStateOf(null)
        private set
    /** What came back when the key was held. */
    var connected: ServiceConnected.Connected? by mutableStateOf<ServiceConnected.Connected?>(null)
        private set
    var working: String? by mutableStateOf<String?>(null)
        private set
    var madeWith: MadeWith? by mutableStateOf(null)

    init {
        // Only an id from the catalog may open the page.
        pre(ServicesApi.isServiceId(serviceId)) { "a service of the catalog" }
        checkInvariant()
    }

    /** The way the entry form asks for — the picked one, else the default. */
    val way: ServiceWay?
        get() {
            val current = shown.value ?: return null
            return current.ways.find { it.id == chosenWayId } ?: current.recommended
        }

    /** Choose one of the service's ways to connect. */
    fun choose(wayId: String) {
        val current = shown.value ?: return
        pre(current.ways.any { it.id == wayId }) { "one of the service's ways" }
        // Choosing the way already in effect, the default included, keeps what was typed.
        if (way?.id == wayId) return
        chosenWayId = wayId
        // What was typed belonged to the old way's fields, so it goes.
        clearEntered()
        problem = null
        connected = null
        checkInvariant()
    }

    /** What is wrong with what was just pasted, if anything. */
    val shapeProblem: String?
        get() {
            val way = way ?: return null
            val guide = way.guide ?: return null
            val shape = guide.format ?: return null
            val held = when (way.signIn) {
                WaySignIn.TOKEN, WaySignIn.BASIC -> secret
                WaySignIn.OAUTH_CLIENT -> clientId
                else -> return null
            }
            // A blank field is left for missing to report.
            if (held.isBlank() || shape.fits(held)) return null
            return "That does not look like ${guide.what}: ${shape.words}"
        }

    /** What is still missing before connecting, in the words to say it. */
    val missing: String?
        get() {
            val way = way ?: return "Chief hasn't said how this service connects yet."
            way.form.site.forEach { field ->
                if ((site[field.name] ?: "").isBlank()) return "Fill in ${field.label}."
            }
            // An account way asks for nothing past the site fields.
            if (way.kind == "account") return null
            return when (way.signIn) {
                WaySignIn.TOKEN -> {
                    if (secret.isBlank()) {
                        // The label wins; otherwise the guide's words lose their article, so "an
                        // API key" gives "Paste the API key.".
                        val what = way.form.tokenLabel?.lowercase()
                            ?: way.guide?.what?.removePrefix("a ")?.removePrefix("an ")
                            ?: "token"
                        "Paste the $what."
                    } else null
                }
                WaySignIn.BASIC -> {
                    if (username.isBlank()) {
                        "Enter the ${way.form.usernameLabel ?: "user name"}."
                    } else if (secret.isBlank()) {
                        "Paste the ${way.form.tokenLabel ?: "password"}."
                    } else null
                }
                WaySignIn.OAUTH_CLIENT -> when {
                    // With the service's own app, no client ID or secret is asked for.
                    way.form.ownApp -> null
                    clientId.isBlank() -> "Paste the client ID."
                    clientSecret.isBlank() -> "Paste the client secret."
                    else -> null
                }
                else -> null
            }
        }

    /**
     * Connect the service. Returns the page to open, if one is needed to
     * finish; coming back from it then re-reads.
     */
    suspend fun connect(): ServicePageToOpen? {
        val current = shown.value ?: return null
        val way = way ?: return null
        (missing ?: shapeProblem)?.let { problem = it; connected = null; return null }
        problem = null
        connected = null
        working = "Connecting ${current.service.title}…"
        // Set once connecting has ended on its own terms; any other escape says something went wrong.
        var settled = false
        try {
            val account = KeyService.ofAccount(way.ref)
            val officialServer = way.officialServer
            // An "account" way whose ref names no known account falls through to the later
            // branches.
            val open: ServicePageToOpen? = if (way.kind == "account" && account != null) {
                val org = madeIn()
                val added = withContext(Dispatchers.IO) {
                    if (account == KeyService.GOOGLE) api.keys.addGoogleFirstRead(GOOGLE_NOTICE, org)
                    else api.keys.add(account, null, org = org)
                }
                // When a page must be opened to finish, recording the org and re-reading wait for
                // cameBack.
                if (added.openUrl == null) {
                    (added.org?.id ?: org)?.let(made)
                    changed()
                } else orgOnReturn = added.org?.id ?: org
                added.openUrl?.let { ServicePageToOpen(it, current.service.title) }
            } else if (officialServer != null) {
                when (val added = withContext(Dispatchers.IO) {
                    api.keys.addOfficial(officialServer, madeIn())
                }) {
                    OfficialAdded.Connected -> {
                        madeIn()?.let(made)
                        // Re-read first, so the held keys below include the one just added.
                        load()
                        // The key held last for this way is the one just added.
                        connected = shown.value?.held?.lastOrNull { it.wayId == way.id }?.let {
                            ServiceConnected.Connected(it.keyId, it.handle, it.account, it.tools, "tool", it.problem)
                        }
                        changed()
                        null
                    }
                    is OfficialAdded.SignIn ->
                        ServicePageToOpen(added.url, current.service.title)
                    is OfficialAdded.Web ->
                        wayPage(current, way)?.let { ServicePageToOpen(it, current.service.title) }
                }
            } else {
                when (val begun = withContext(Dispatchers.IO) {
                    api.services.connect(serviceId, way.id, entered(way), madeIn())
                }) {
                    is ServiceConnected.Connected -> {
                        madeIn()?.let(made)
                        // Set before load, whose invariant check then sees it with problem already
                        // null.
                        connected = begun
                        clearEntered()
                        load()
                        changed()
                        null
                    }
                    is ServiceConnected.SignIn ->
                        ServicePageToOpen(begun.url, current.service.title)
                    is ServiceConnected.Account ->
                        ServicePageToOpen(api.server.origin + begun.path, current.service.title)
                }
            }
            // Note what is held now, so that coming back can find the new key.
            if (open != null) heldBefore = current.held.map { it.keyId }.toSet()
            settled = true
            checkInvariant()
            return open
        } catch (cause: ChiefError) {
            // Marked settled here so the finally keeps the server's own message.
            settled = true
            problem = cause.message
        } finally {
            working = null
            // Any escape other than ChiefError, cancellation included, leaves a general message,
            // unless a key was already connected, since both never show together.
            if (!settled && connected == null) problem = ChiefError.wentWrong().message
        }
        checkInvariant()
        return null
    }

    /** The keys held when a page was opened, to find the new one on coming back. */
    private var heldBefore: Set<String>? = null

    /** The org an account was added in when a page was opened, recorded on coming back. */
    private var orgOnReturn: String? = null

    /** Re-read on return, and show the key that was added while away, if one was. */
    suspend fun cameBack() {
        // With nothing noted, every held key counts as new, and the first one held is shown.
        val before = heldBefore.orEmpty()
        // Cleared before reading, so a second return does not reuse the old set.
        heldBefore = null
        val org = orgOnReturn
        orgOnReturn = null
        load()
        org?.let(made)
        // The first key held now that was not held before leaving.
        shown.value?.held?.firstOrNull { it.keyId !in before }?.let { just ->
            val way = way
            connected = ServiceConnected.Connected(
                just.keyId,
                just.handle,
                just.account,
                just.tools,
                if (way?.kind == "connector") "request" else "tool",
                just.problem,
            )
            // Cleared so the new connection and an old problem never show together.
            problem = null
            changed()
        }
        checkInvariant()
    }

    /** What was made with the connected key, if anything. */
    suspend fun loadMadeWith() {
        val keyId = connected?.keyId
        madeWith = if (keyId != null) {
            try {
                // A result with no cards and no offers counts as nothing made.
                withContext(Dispatchers.IO) { api.library.madeWith(keyId) }
                    .takeIf { it.cards.isNotEmpty() || it.offers.isNotEmpty() }
            } catch (cause: ChiefError) {
                // A failed read just shows nothing made.
                null
            }
        } else null
    }

    /** Remove an org-owned connector. */
    suspend fun remove(): Boolean {
        val own = shown.value?.service ?: return false
        pre(own.isOrgConnector) { "only one of the org's own connectors is removed" }
        // Starts as a general message and is cleared only once the server call returns, so the
        // catch below can tell which side of the removal an escape came from.
        var failure: String? = ChiefError.wentWrong().message
        working = "Removing ${own.title}…"
        try {
            withContext(Dispatchers.IO) { api.services.remove(serviceId) }
            failure = null
            changed()
        } catch (cause: ChiefError) {
            working = null
            // A ChiefError without a message leaves the earlier problem and connection as they
            // were.
            cause.message?.let { problem = it; connected = null }
            checkInvariant()
            return false
        } catch (cause: Throwable) {
            // An escape before the removal went through still says why.
            working = null
            // An escape after the removal went through sets no problem, since failure is null by
            // then.
            failure?.let { problem = it; connected = null }
            throw cause
        }
        working = null
        checkInvariant()
        return true
    }

    suspend fun load() {
        // Each read takes a fresh number, so only the latest read may mark the page failed; an
        // older read that ends late leaves the page alone.
        val which = ++loads
        // Captured before the read, so the checks below ask about the coroutine that started this
        // read.
        val context = coroutineContext
        try {
            try {
                val read = withContext(Dispatchers.IO) { api.services.show(serviceId) }
                shown = KeySection.Loaded(read)
            } catch (cause: ChiefError) {
                // A failed re-read keeps the last good view, so only a page that never loaded
                // shows the failure.
                shown = if (shown is KeySection.Loaded) shown else KeySection.Failed(cause)
            }
        } catch (escaped: Throwable) {
            // A read that ended some other way must not leave the page loading.
            try {
                if (Boundary.fails(escaped)) {
                    try {
                        // Only the latest read may turn a page still loading into a failure, and
                        // only while this coroutine is still running.
                        if (context.isActive && which == loads && shown is KeySection.Loading) {
                            shown = KeySection.Failed(ChiefError.wentWrong())
                        }
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                // A rethrown cancellation, including one thrown just above, lands in the catch
                // below.
                throw escaped
            } catch (cancelled: CancellationException) {
                // If this coroutine itself was cancelled, the page is left as it is; a
                // cancellation from elsewhere while the caller runs on still may not leave it
                // loading.
                if (context.isActive) {
                    try {
                        if (which == loads && shown is KeySection.Loading) {
                            shown = KeySection.Failed(ChiefError.wentWrong())
                        }
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancelled
            }
        }
        // A way picked that the service no longer offers is forgotten.
        val current = shown.value
        val ways = current?.ways
        if (current != null && ways != null) {
            // The form then falls back to the service's recommended way.
            if (chosenWayId !in ways.map { it.id }) chosenWayId = null
        }
        checkInvariant()
    }

    /** The service's page opened at this way, if the service has one. */
    private fun wayPage(current: ServiceShown, way: ServiceWay): String? =
        current.openUrl?.let { "$it?way=${URLEncoder.encode(way.id, "UTF-8")}" }

    /** What was typed, addressed by the way's own field names. */
    private fun entered(way: ServiceWay): Map<String, String> {
        val fields = mutableMapOf<String, String>()
        // Site fields carry a "site_" prefix so they never clash with the sign-in keys; a field
        // "domain" is sent as "site_domain".
        way.form.site.forEach { fields["site_" + it.name] = (site[it.name] ?: "").trim() }
        when (way.signIn) {
            WaySignIn.TOKEN -> fields["token"] = secret.trim()
            WaySignIn.BASIC -> {
                fields["username"] = username.trim()
                fields["password"] = secret.trim()
            }
            // With the service's own app, no client fields are sent.
            WaySignIn.OAUTH_CLIENT -> if (!way.form.ownApp) {
                fields["client_id"] = clientId.trim()
                fields["client_secret"] = clientSecret.trim()
            }
            else -> Unit
        }
        post(fields.keys.all { it in ServicesApi.FIELDS || it.startsWith("site_") }) {
            "only the service page's fields"
        }
        return fields
    }

    private fun clearEntered() {
        secret = ""
        username = ""
        clientId = ""
        clientSecret = ""
        site.clear()
    }

    private fun checkInvariant() {
        val current = shown.value
        invariant(current == null || current.service.id == serviceId) {
            "the service read is the one opened"
        }
        invariant(
            chosenWayId == null || current == null ||
                current.ways.any { it.id == chosenWayId },
        ) { "a way picked is the service's" }
        invariant(connected == null || problem == null) { "connected, or why not, never both" }
    }

    private companion object {
        /** What Chief does with Google data, sent when the first read is added. */
        private const val GOOGLE_NOTICE =
            "Chief reads them in the background and keeps them in your memory. It " +
                "sends their text to AI providers' models to make it searchable, the text of " +
                "email threads to judge whether someone is waiting on you and which of your " +
                "projects a thread belongs to, and, if your learning is on, the text of mail " +
                "with people you work with or about your projects, to learn from it for you. " +
                "Chief never uses Google data to train AI models."
    }
}
