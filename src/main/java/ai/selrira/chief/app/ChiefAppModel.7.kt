package ai.selrira.chief.app

import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.authority.AuthorityEngine
import ai.selrira.chief.authority.AuthorityMirror
import ai.selrira.chief.client.places.ChangeEntry
import ai.selrira.chief.client.places.SyncAnswer
import ai.selrira.chief.client.places.WorkOrg
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.diagnostics.FailureReports
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.places.access.AccessModel
import ai.selrira.chief.places.account.YourPhoto
import ai.selrira.chief.places.agents.AgentsModel
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.memory.MemoryModel
import ai.selrira.chief.places.stream.StreamFeed
import ai.selrira.chief.places.waiting.WaitingModel
import ai.selrira.chief.places.world.WorldModel
import ai.selrira.chief.push.ChiefPush
import ai.selrira.chief.session.AccountScreens
import ai.selrira.chief.session.AuthState
import ai.selrira.chief.session.SessionIdentity
import ai.selrira.chief.session.SettingsStore
import ai.selrira.chief.session.TokenStore
import ai.selrira.chief.shell.ManageFacts
import ai.selrira.chief.shell.OrgChoice
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceCounts
import ai.selrira.chief.shell.ShellPerson
import ai.selrira.chief.theme.HeldAllows
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

// This file shows one section of the ChiefAppModel class: the part that signs an account in,
// binds its org and authority, opens Settings, answers which sync models apply, and resets the state.
// Members declared elsewhere in the class that this section uses:
//   var authority: AuthorityMirror?
//   var showingSettings: Boolean
//   val session: SessionClient
//   val authState: AuthState
//   val accountId: String?
//   var settingsAt: String?
//   var person: ShellPerson?
//   var place: Place
//   suspend fun refreshCounts()
//   fun finishFirstRun(done: Boolean)
//   fun reportOwnerZone(zone: TimeZone = TimeZone.getDefault())
class ChiefAppModel(application: Application) : AndroidViewModel(application), AccountScreens {

    /**
     * Coroutines launched here end when the view model is cleared, since the scope joins
     * viewModelScope with Boundary.work.
     */
    val scope = viewModelScope + Boundary.work

    /** The app's settings. */
    val settings: SettingsStore

    /** The application process. */
    val process: ChiefApplication = application as ChiefApplication

    /** Who is signed in, and to what. */
    val tokens: TokenStore

    /** The live chat. */
    val chat: ChatModel

    /** The place counts. */
    val counts: PlaceCounts

    /** The agents surface. */
    val agents: AgentsModel

    /** The Memory surface. */
    val memory: MemoryModel

    /** The World model. */
    val world: WorldModel

    /** The stream feed. */
    val stream: StreamFeed

    /** The Access model. */
    val access: AccessModel

    /** The Waiting model. */
    val waiting: WaitingModel

    /** The orgs this person belongs to. */
    val orgs: OrgChoice

    /** What backs each people-and-access setting. */
    val manageFacts: ManageFacts

    /** The person's People list. */
    val people: PeopleMap

    /** Your photo on this account. */
    val photo: YourPhoto

    // MARK: account

    /** Wire per-account state once a session signs in. */
    fun configureAccount() {
        // Does nothing unless signed in with an account id. A blank id still passes here, but
        // orgAccount, bindOrg and bindAuthority each return early on it.
        if (authState != AuthState.SIGNED_IN || accountId == null) return

        // Mint the device-scoped push session id once and keep it.
        if (tokens.load("push_session") == null)
            // Saved only when absent, so every later sign-in on this device reuses the same id.
            tokens.save("push_session", java.util.UUID.randomUUID().toString())

        // Bind the org scope to this account before anything reads the org.
        if (process.activeOrg.account != orgAccount()) bindOrg()
        scope.launch { orgs.read() }
        val identity = SessionIdentity.of(tokens.credential?.access)
        val email = identity?.email?.takeIf { it.isNotBlank() }
        // Blank values count as missing, so the name falls back to the email, then to "You".
        val name = identity?.name?.takeIf { it.isNotBlank() } ?: email ?: "You"
        person = ShellPerson(name, email)
        // Pictures get this account and session.
        process.pictures.bind(session.server, session)
        photo.connect(session.places.pictures, people) { chat.me }
        scope.launch { photo.refresh() }
        bindAuthority()
        // Report this person's time zone.
        reportOwnerZone()
        // Reconcile push with the current state.
        ChiefPush.reconcile(getApplication())
        scope.launch { refreshCounts() }
        // Send pending failure reports soon.
        FailureReports.sendSoon()
        scope.launch { manageFacts.read(session.places.access) }
    }

    /** The current org's account key: the server origin and the account id. */
    fun orgAccount(): String? {
        val id = accountId?.takeIf { it.isNotBlank() } ?: return null
        // Trailing slashes are trimmed, so an origin with or without one gives the same key. For
        // example, origin "o/" and id "42" give "o|42".
        return settings.server.origin.trimEnd('/') + "|" + id
    }

    /** Bind the process org scope to the active account. */
    fun bindOrg() {
        val id = accountId?.takeIf { it.isNotBlank() } ?: return
        process.activeOrg.bind(settings.server.origin, id)
        orgs.rebind()
        // Because this holds after binding, the account check in configureAccount skips rebinding
        // on the next wake.
        post(process.activeOrg.account == orgAccount()) { "the org scope is this account's" }
    }

    /** Keep one authority mirror for the active account and origin. Same-value wakes do not replace it. */
    fun bindAuthority() {
        val id = accountId?.takeIf { it.isNotBlank() } ?: return
        val origin = settings.server.origin
        val current = authority
        // A wake for the same account and origin keeps the running mirror. This compares the raw
        // origin, not the trimmed one orgAccount uses.
        if (current != null && current.account == id && current.origin == origin) return
        // The old mirror is closed before its replacement exists, so two mirrors never run
        // together.
        authority?.close()
        val app = getApplication<Application>()
        val mirror = AuthorityMirror(
            cacheDir = File(app.filesDir, "authority"),
            origin = origin,
            account = id,
            engine = AuthorityEngine(app),
            scope = scope,
            // Body limit of 8 MiB.
            transport = { bundleJson -> session.places.core.json("/api/authz/mirror", bundleJson, 8388608) },
        )
        // Assigned before start, so a mirror whose start throws is still held and gets closed by
        // resetAccount.
        authority = mirror
        mirror.start()
        post(authority?.account == id && authority?.origin == origin) { "the mirror is this account's" }
    }

    /** People & orgs: Settings with the org section. */
    fun openOrgsAndPeople() {
        openSettings("org")
    }

    /** Narrow to an org, then open a place there. */
    fun openNarrowed(org: WorkOrg, to: Place) {
        scope.launch {
            // The flags below change only after narrowing returns, so the place opens in the
            // narrowed org. If narrowing throws, the screen stays as it was.
            orgs.narrowTo(org.id)
            showingSettings = false
            place = to
        }
    }

    /** Open Settings, remembering at which anchor. */
    fun openSettings(anchor: String?) {
        // The anchor is either null or 1 to 40 characters long. An empty string is rejected.
        pre(!(anchor != null && anchor.length !in 1..40)) { "an anchor, or none" }
        finishFirstRun(false)
        settingsAt = anchor
        showingSettings = true
        // Opening at the photo anchor opens the photo too.
        if (anchor == "photo") photo.open()
        post(showingSettings) { "Settings shows" }
    }

    /** The sync models a batch of change entries can wake. */
    fun syncModelsFor(changes: List<ChangeEntry>): Set<String> {
        // Drops duplicate model names and keeps first-seen order. An empty list gives an empty
        // set.
        val out = LinkedHashSet<String>()
        for (c in changes) {
            val v = c.kind
            // These are substring matches, so "membership" matches "member". One kind can wake
            // several models: "invite" wakes person, space, waiting and card.
            if (c.stream == "directory" ||
                Regex("member|join|leave|left|invite|person|people|access").containsMatchIn(v)) out.add("person")
            if (c.stream == "directory" ||
                Regex("space|box|member|join|leave|left|invite|discussion").containsMatchIn(v)) out.add("space")
            if (c.stream == "waiting" || c.stream == "cards" ||
                Regex("card|waiting|approval|request|proposal|question|permission|invite|draft|held").containsMatchIn(v)) {
                out.add("waiting")
                out.add("card")
            }
            // Any stream whose name starts with "board" counts, not only "board" itself.
            if (c.stream.startsWith("board") ||
                Regex("board|work|item|task|claim|complete|release|comment").containsMatchIn(v)) out.add("board_item")
            if (c.stream == "agents" || c.stream == "fleet" ||
                Regex("agent|device|machine|computer|session|run|grant|fleet|presence").containsMatchIn(v)) {
                out.add("agent"); out.add("computer"); out.add("session")
            }
            if (c.stream == "caps" ||
                Regex("cap|proxy|share|revoke").containsMatchIn(v)) out.add("cap")
            if (c.stream == "keys" || c.stream == "connections" ||
                Regex("key|connect|oauth|credential|service").containsMatchIn(v)) out.add("connection")
            if (c.stream == "settings" || c.stream == "account" ||
                Regex("account|setting|notification|self|profile|zone|preference").containsMatchIn(v)) out.add("setting")
        }
        // Every name added above must be one of SyncAnswer.MODELS.
        post(out.all { it in SyncAnswer.MODELS }) { "only models this app keeps" }
        return out
    }

    /**
     * Sign-out resets every signed-in surface, so nothing leaks across an account change.
     */
    override fun resetAccount() {
        HeldAllows.clear()
        // Close the mirror with the account it was bound to.
        authority?.close()
        authority = null
        ai.selrira.chief.widget.WaitingWidget.accountGone(getApplication())
        people.clear()
        photo.reset()
        counts.reset()
        agents.reset()
        memory.reset()
        world.reset()
        stream.reset()
        access.reset()
        waiting.reset()
        // The process org scope is unbound before the org list resets.
        process.activeOrg.unbind()
        orgs.reset()
        settingsAt = null
        manageFacts.reset()
        // Drop the signed-in identity and the screen.
        person = null
        // The next account starts on Conversations with Settings closed.
        place = Place.CONVERSATIONS
        showingSettings = false
    }

}
