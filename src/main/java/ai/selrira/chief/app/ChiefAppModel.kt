package ai.selrira.chief.app

import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.authority.AuthorityEngine
import ai.selrira.chief.authority.AuthorityMirror
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.client.HandoffLink
import ai.selrira.chief.client.MailCode
import ai.selrira.chief.client.Pkce
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.ChangeEntry
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.ChatRecipient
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
import ai.selrira.chief.places.agents.AgentsPart
import ai.selrira.chief.places.agents.AgentsRoute
import ai.selrira.chief.places.caps.CapSpace
import ai.selrira.chief.places.chat.ChatDraftStore
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatSavedHistory
import ai.selrira.chief.places.chat.ConversationDraftEngine
import ai.selrira.chief.places.memory.MemoryModel
import ai.selrira.chief.places.memory.ProjectsRoute
import ai.selrira.chief.places.spaces.SpaceDiscussionRef
import ai.selrira.chief.places.stream.StreamFeed
import ai.selrira.chief.places.stream.StreamScope
import ai.selrira.chief.places.waiting.WaitingModel
import ai.selrira.chief.places.world.WorldModel
import ai.selrira.chief.push.ChiefPush
import ai.selrira.chief.push.PushTap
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
import ai.selrira.chief.shell.BoardScope
import ai.selrira.chief.shell.CardLink
import ai.selrira.chief.shell.ComposerLink
import ai.selrira.chief.shell.ConversationLink
import ai.selrira.chief.shell.ManageFacts
import ai.selrira.chief.shell.OrgChoice
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceCounts
import ai.selrira.chief.shell.PlaceLink
import ai.selrira.chief.shell.SettingsLink
import ai.selrira.chief.shell.ShellAccount
import ai.selrira.chief.shell.ShellMenuItem
import ai.selrira.chief.shell.ShellPerson
import ai.selrira.chief.shell.WebLink
import ai.selrira.chief.sync.SyncEngine
import ai.selrira.chief.sync.SyncStore
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.widget.Waiting
import ai.selrira.chief.widget.WaitingWidget
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.URI
import java.net.URISyntaxException
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * App-wide view model. It implements AccountScreens and, at the end of its last init block, hands
 * itself to auth as its screens.
 */
class ChiefAppModel(application: Application) : AndroidViewModel(application), AccountScreens {

    /** The current session, held by the application. */
    val session: SessionClient get() = process.session

    /**
     * Work launched here is cancelled when the view model is cleared and also carries the
     * Boundary.work context.
     */
    override val scope: CoroutineScope = viewModelScope + Boundary.work

    /**
     * Throws ClassCastException if the application is not a ChiefApplication. It must stay above
     * the properties that read from process, because initializers run in source order.
     */
    private val process: ChiefApplication = application as ChiefApplication

    val settings: SettingsStore = process.settings

    private val tokens: TokenStore = process.tokens

    val auth: Auth = process.auth

    val authState: AuthState get() = auth.state

    internal val prefs = application.getSharedPreferences("chief.app", Context.MODE_PRIVATE)

    var loadError: String? by mutableStateOf(null)
    var shownPlace: Place by mutableStateOf(Place.CONVERSATIONS)
    var person: ShellPerson? by mutableStateOf(null)
    var boardScope: BoardScope by mutableStateOf(BoardScope.All)
    var boardView: String? by mutableStateOf(null)
    var boardItem: String? by mutableStateOf(null)
    var boardReturn: SpaceDiscussionRef? by mutableStateOf(null)
    var capsOpening: String? by mutableStateOf(null)
    var capsMakingFor: CapSpace? by mutableStateOf(null)
    var capsAdding: Boolean by mutableStateOf(false)
    var showingSettings: Boolean by mutableStateOf(false)
    var signInError: String? by mutableStateOf(null)
    var googlePending: Boolean by mutableStateOf(false)
    var phoneSignIn: PhoneSignInActivity by mutableStateOf(PhoneSignInActivity.Idle)
    var phoneSignInRequest: PhoneSignInRequest? by mutableStateOf(null)
    var firstRun: FirstRun? by mutableStateOf(null)

    private val firstRunGate = FirstRunGate(prefs)

    private val conversationDraftEngine = ConversationDraftEngine(application)

    val chat: ChatModel = ChatModel(
        prefs,
        scope,
        ChatSavedHistory(File(application.filesDir, "chat-reading")),
        conversationDraftEngine,
        ChatDraftStore(File(application.filesDir, "chat-drafts"), prefs, scope))

    /** Tells the chat when the device gains or loses a network. */
    internal val historyConnectivity = application.getSystemService(ConnectivityManager::class.java)
    /**
     * ConnectivityManager calls these off the main thread, so each change is handed to scope
     * rather than applied here.
     */
    private val historyNetwork = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Failures the boundary owns are dropped; anything else propagates.
            try {
                scope.launch { NetworkAvailableNotifier(this@ChiefAppModel)() }
            } catch (e: Throwable) {
                if (!Boundary.contains(e)) throw e
            }
        }

        override fun onLost(network: Network) {
            try {
                // Losing one network does not mean being offline, since the default may already
                // have moved to another, so the active network is checked again.
                scope.launch { NetworkLostNotifier(this@ChiefAppModel)() }
            } catch (e: Throwable) {
                if (!Boundary.contains(e)) throw e
            }
        }
    }

    /**
     * Runs after chat is built, so a callback firing straight away already finds it.
     */
    init {
        historyConnectivity.registerDefaultNetworkCallback(historyNetwork)
        // Sets the starting state at once instead of waiting for the first callback.
        chat.networkChanged(historyConnectivity.activeNetwork != null)
    }

    /**
     * Kept in a property above the init block that passes it to ChiefPush. Declared below that
     * block, it would still be null when passed.
     */
    private val pushArrived: () -> Unit = { onPushArrived() }

    val counts = PlaceCounts(prefs)

    /** Every place's own model. */
    val agents = AgentsModel { agentsOf() }
    val memory = MemoryModel(scope, prefs)
    val world = WorldModel()
    val stream = StreamFeed()
    val access = AccessModel()

    val sync = SyncEngine(SyncStore(File(application.filesDir, "chat-reading")), { syncOf() })

    val waiting = WaitingModel().also { it.sync = sync }
    var authority: AuthorityMirror? by mutableStateOf(null)
        private set
    /** Which organization the place is about. */
    val orgs = OrgChoice(process.activeOrg, { session.places.account.orgs() })

    var settingsAt: String? by mutableStateOf(null)

    /**
     * These lambdas read session on every call, so they always use whatever session the
     * application holds at that moment.
     */
    val manageFacts = ManageFacts(
        { session.places.manageSetUp.nothingSetUp() },
        { session.places.manageHome.overview() })
    val people = PeopleMap(process.pictures)
    /** Your own photo. */
    val photo = YourPhoto(process.pictures)

    var joining by mutableStateOf(false)
        private set

    /**
     * Wiring has to follow every model declared above. Moved higher, it would find those
     * properties still unset.
     */
    init {
        chat.spaces.sync = sync
        chat.spaces.chiefApiProvider = { session.places }
        agents.sync = sync
        manageFacts.setSync(sync)
        memory.sync = sync
        chat.onCountsChanged = { onCountsChanged() }
        chat.onWaitingChanged = { onWaitingChanged(it) }
        chat.onLink = { onLink(it) }
        orgs.openOrgsAndPeople = { openOrgsAndPeople() }
        orgs.openNewOrg = { openNewOrg() }
        // The organization id is read on each call, so changing the org changes what chat keeps
        // without rewiring.
        chat.keepsOrg = { orgs.keeps(it) }
        orgs.groupedByOrg = { groupedByOrg() }
        orgs.groupByOrg = { groupByOrg(it) }
        chat.onConversationsEnded = { onConversationsEnded(it) }
        chat.onConversationShown = { id, rows, place, first -> onConversationShown(id, rows, place, first) }
        chat.onConversationsRead = { ids, now -> onConversationsRead(ids, now) }
        // Only a true change triggers push. The collector lives as long as scope.
        scope.launch { chat.changes.collect(FeedNewsCollector(this@ChiefAppModel)) }
        ChiefPush.hear(pushArrived)
        // Assigned last, so auth reaches this model only once all the wiring above is done.
        auth.screens = this
    }

    private var booting: Job? = null

    /** The session the account was last entered with. */
    private var entered: SessionClient? = null

    /** The connect-time opening still running, so [pauseConversations] can cancel it. */
    private var opening: Job? = null

    /**
     * A conversation jump parked by a deep link or a push tap, held until the app is signed in
     * and connected.
     */
    private var pendingConversation: ConversationLink? = null

    /** A card link waiting for the next opening. */
    private var pendingCardLink: CardLink? = null

    /** A composer draft waiting to be filled in once the chat is connected. */
    private var pendingComposer: ComposerLink? = null

    /** The push tap that came with [pendingConversation]. */
    private var pendingTap: PushTap? = null

    /** A join link waiting for the owner to be signed in. */
    private var pendingJoin: WebLink.Join? = null

    val accountId: String? get() = tokens.credential?.userId
    val server: ChiefServer get() = auth.server

    // Leaving the conversations place drops any pending conversation or card link.
    var place: Place
        get() = shownPlace
        set(place) {
            // Computed before shownPlace changes, because afterwards the old place can no longer
            // be compared.
            val leavingConversations = shownPlace == Place.CONVERSATIONS && place != Place.CONVERSATIONS
            shownPlace = place
            if (leavingConversations) {
                pendingConversation = null
                pendingCardLink = null
                chat.abandonLink()
            }
        }

    override fun onCleared() {
        // Release what the model holds beyond its own state.
        if (auth.screens === this) auth.screens = null
        // Each release step is wrapped separately, so one failure doesn't skip the rest; only
        // errors Boundary contains are swallowed, and any other error is rethrown.
        try { authority?.close() } catch (e: Throwable) { if (!Boundary.contains(e)) throw e }
        try { WaitingWidget.appStopped(getApplication()) } catch (e: Throwable) { if (!Boundary.contains(e)) throw e }
        try { ChiefPush.stopHearing(pushArrived) } catch (e: Throwable) { if (!Boundary.contains(e)) throw e }
        try { historyConnectivity.unregisterNetworkCallback(historyNetwork) } catch (e: Throwable) { if (!Boundary.contains(e)) throw e }
        try { chat.pause() } catch (e: Throwable) { if (!Boundary.contains(e)) throw e }
        try { conversationDraftEngine.close() } catch (e: Throwable) { if (!Boundary.contains(e)) throw e }
        // Runs last, after every release step has been tried.
        super.onCleared()
    }

    suspend fun redeem(request: PhoneSignInRequest) {
        // Captured before any state changes, so redeemed sees the generation from when this
        // sign-in began.
        val generation = auth.generation
        phoneSignIn = PhoneSignInActivity.Redeeming(request.newHost)
        runCatching { redeemed(request, generation) }.onFailure {
            if (!Boundary.fails(it)) throw it
            try {
                // Resets only while still Redeeming, so a state set by a later step isn't
                // overwritten.
                if (phoneSignIn is PhoneSignInActivity.Redeeming) phoneSignIn = PhoneSignInActivity.Idle
                // Keeps any earlier error message rather than replacing it.
                if (loadError == null) loadError = ChiefError.wentWrong().message
            } catch (e: Throwable) {
                if (!Boundary.contains(e)) throw e
            }
            // The original failure is always rethrown; an error raised during cleanup never
            // replaces it.
            throw it
        }
    }

    suspend fun refreshCounts() {
        // When signed out or without a credential, counts are left untouched.
        if (authState != AuthState.SIGNED_IN) return
        val accountId = this.accountId ?: return
        // Shows the locally synced counts first, then hydrates again only when the background pull
        // returns true.
        counts.hydrateFromSync(sync)
        try {
            if (sync.pullInBackground(session.places, setOf("space", "card"))) {
                counts.hydrateFromSync(sync)
            }
        } catch (e: Throwable) {
            if (!Boundary.contains(e)) throw e
        }
        counts.refresh(session.places, accountId)
    }
    fun handleUrl(url: String, pendingTap: PushTap? = null) {
        val uri = try {
            URI(url)
        } catch (_: URISyntaxException) {
            // A string that is not a valid URI is dropped without any error shown.
            return
        }
        // The sign-in return on chief://auth/callback.
        if (uri.scheme == "chief" && uri.host == "auth" &&
            (uri.rawPath ?: "").trimEnd('/') == "/callback"
        ) {
            // Only the first "code" item is used; a missing code is still passed on as null.
            val code =
                PlaceLink.queryItems(uri.rawQuery).firstOrNull { it.first == "code" }?.second
            scope.launch { completeGoogle(code) }
            return
        }
        // Picture import hands back here.
        if (uri.scheme == "chief" && uri.host == "picture") {
            val result =
                PlaceLink.queryItems(uri.rawQuery).firstOrNull { it.first == "result" }?.second
            scope.launch { photo.googleReturned(result) }
            return
        }
        // The desktop handoff is held apart from every other link.
        if (HandoffLink.isHandoffUrl(url) || (uri.scheme == "https" && (uri.rawPath ?: "").trimEnd('/') == "/phone")) {
            when (val parsed = HandoffLink.parse(url)) {
                is HandoffLink.Parsed.Link -> receivePhoneHandoff(parsed.link)
                is HandoffLink.Parsed.Rejected -> rejectPhoneSignIn(parsed.rejection)
            }
            return
        }
        // A web URL opens the system browser.
        val web = WebLink.parse(url)
        if (web != null) {
            openWebLink(web)
            return
        }
        // Channel confirmation: confirms a test notification for the signed-in
        // account, then shows the notification settings.
        if (uri.scheme == "chief" && uri.host == "notifications" &&
            authState == AuthState.SIGNED_IN
        ) {
            val identifiers = PlaceLink.queryItems(uri.rawQuery)
            val userId = identifiers.firstOrNull { it.first == "user_id" }?.second
            // A confirmation for another account is ignored entirely; the account match ignores
            // case.
            if (userId != null && !userId.equals(accountId, ignoreCase = true)) return
            val testText = identifiers
                .firstOrNull { it.first == "test" }
                ?.second
            val testId = if (testText != null) {
                try {
                    // A malformed test id counts as absent, so the link only opens notification
                    // settings.
                    UUID.fromString(testText)
                } catch (_: IllegalArgumentException) {
                    null
                }
            } else {
                null
            }
            if (userId != null && testId != null) {
                scope.launch {
                    try {
                        session.places.notifications.confirmTest(testId)
                    } catch (error: ChiefError) {
                        // The account is checked again after the suspend, because the signed-in
                        // account may have changed while the confirmation ran.
                        if (userId.equals(accountId, ignoreCase = true)) {
                            setLoadError(error.message)
                        }
                    }
                    // Settings open after a failed confirmation too, but only for the same
                    // account.
                    if (userId.equals(accountId, ignoreCase = true)) {
                        openSettings("notifications")
                    }
                }
            } else {
                openSettings("notifications")
            }
            return
        }
        // Compose-only links are checked before a catch-all PlaceLink can see
        // the host.
        if (uri.scheme == "chief" && uri.host == "message") {
            // Any message link ends the first run, even one that then turns out invalid.
            finishFirstRun(false)
            val composer = ComposerLink.parse(url)
            if (composer == null) {
                setLoadError(
                    "This message link is invalid. Ask for a link with one " +
                        "exact recipient and an editable draft.",
                )
                return
            }
            // Only the composer request stays pending.
            pendingConversation = null
            pendingCardLink = null
            chat.abandonLink()
            pendingComposer = composer
            // The place is set before the auth check, so a signed-out user lands on Conversations
            // with the composer still pending.
            place = Place.CONVERSATIONS
            if (authState == AuthState.SIGNED_IN) {
                scope.launch { openConversations() }
            }
            return
        }
        ConversationLink.parse(url)?.let { link ->
            pendingCardLink = null
            pendingComposer = null
            finishFirstRun(false)
            place = Place.CONVERSATIONS
            val signedInAccount = accountId
            // While signed out, the link and its push tap are kept so they can be replayed after
            // sign-in.
            if (authState != AuthState.SIGNED_IN || signedInAccount == null) {
                pendingConversation = link
                this.pendingTap = pendingTap
                return
            }
            // A conversation link must match both the account and the configured server origin.
            if (!link.matches(signedInAccount, settings.server.origin)) {
                setLoadError("That link belongs to another Chief account.")
                return
            }
            chat.openLink(
                link.conversationId,
                link.messageId,
                link.discussionId,
                link.cardId,
                tap = pendingTap,
            )
            scope.launch { openConversations() }
            return
        }
        CardLink.parse(url)?.let { link ->
            pendingConversation = null
            pendingComposer = null
            finishFirstRun(false)
            place = Place.CONVERSATIONS
            val signedInAccount = accountId
            if (authState != AuthState.SIGNED_IN || signedInAccount == null) {
                // Unlike a conversation link, a pending card link keeps no push tap.
                pendingCardLink = link
                return
            }
            if (!link.matches(signedInAccount)) {
                setLoadError("That link belongs to another Chief account.")
                return
            }
            chat.openCardLink(link.cardId, link.option)
            scope.launch { openConversations() }
            return
        }
        // A chat link that carries a card it could not parse fails closed
        // instead of falling through to `open`.
        if (uri.scheme == "chief" && uri.host in setOf("chat", "conversation")) {
            val payloadItems = PlaceLink.queryItems(uri.rawQuery)
            if (payloadItems.any { it.first in setOf("card", "card_id") }) {
                setLoadError("This request link does not name one valid conversation and card.")
                return
            }
        }
        // A card link that could not be parsed fails closed.
        if (uri.scheme == "chief" && uri.host == "card") {
            setLoadError("This card link does not name one valid card.")
            return
        }
        SettingsLink.parse(url)?.let { link ->
            // Settings links are account-scoped.
            if (accountId != null && !link.matches(accountId!!)) {
                setLoadError("That link belongs to another Chief account.")
                return
            }
            openSettings(link.at)
            return
        }
        // PlaceLink comes last because it would otherwise accept hosts meant for the more specific
        // parsers above.
        PlaceLink.parse(url)?.let { link ->
            // While the first session waits for consent, a Keys link does not
            // open Keys; it restarts the first session's read when nothing else
            // is showing.
            if (
                link.place == Place.KEYS &&
                chat.firstSession.awaitingConsent
            ) {
                // The Keys link is consumed even when the read is not restarted.
                if (firstRun == null && chat.firstSession.sheet == null) {
                    chat.firstSession.awaitingConsent = false
                    scope.launch { chat.firstSession.read() }
                }
                return
            }
            open(link)
        }
    }
    /** Opens the caps place to make a cap for the given space. */
    fun makeCapFor(spaceId: String, spaceName: String) {
        pre(spaceId.isNotEmpty() && spaceId.length <= 200) { "a bounded space id" }
        // A blank name is shown as "the space".
        val name = if (spaceName.isBlank()) "the space" else spaceName
        val makeCapSpace = CapSpace(
            id = spaceId,
            name = name,
            org = chat.directory?.spaces?.firstOrNull { it.id == spaceId }?.org?.id,
        )
        capsMakingFor = makeCapSpace
        place = Place.CAPS
        post((place == Place.CAPS) && (capsMakingFor == makeCapSpace)) {
            "the caps place opened for the space that was asked for"
        }
    }

    /** Starts auth once; later calls wait for the same boot to finish. */
    suspend fun boot() {
        // join() returns Unit, so a boot already started is only awaited, and a new one is launched
        // only while booting is still null.
        booting?.join() ?: scope.launch {
            auth.start()

            // Enters only when this session object has not already been entered, so entering is not
            // repeated for the same session.
            if (authState == AuthState.SIGNED_IN && entered !== session) entered(false)

            resumeQueuedHandoff()
            resumePendingJoin()

            auth.check()

            val shown = person
            val noName = (authState == AuthState.SIGNED_IN) && (shown?.email == null)

            if (noName) configureAccount()
        }.also {
            // Set before joining, so a call made while this boot runs waits on it instead of starting
            // another.
            booting = it
            it.join()
        }
    }

    /**
      * Enters the signed-in account. [freshSignIn] records the sign-in with the first-run gate, which
      * may show the first run; otherwise a pending first run is resumed.
      */
    override fun entered(freshSignIn: Boolean) {
        pre(authState == AuthState.SIGNED_IN) { "an account is signed in" }

        // Recorded before the id check, so a session with no account id still counts as entered.
        entered = session

        signInError = null

        val id = accountId

        // Without an account id, the first run, org binding and opening conversations are all skipped.
        if (id == null) return

        if (freshSignIn && firstRunGate.recordSignIn(id, settings.server.origin)) {
            showFirstRun(id)
        } else {
            resumeFirstRunIfPending()
        }

        bindOrg()

        configureAccount()

        scope.launch { openConversations() }

        resumePendingJoin()
    }

    /** Drops the entry and everything pending for it. */
    override fun leave() {
        entered = null
        opening?.cancel()
        pendingConversation = null
        pendingCardLink = null
        pendingComposer = null
        googlePending = false
        firstRun = null
        chat.reset()
        resetAccount()
    }

    /** Mails a sign-in code to [address]. */
    suspend fun mailSignInCode(address: String): MailCodeAsk {
        pre(MailCode.addressable(address)) { "an address to mail" }

        // No code is mailed while signed in or while a phone sign-in is being redeemed.
        if (authState != AuthState.SIGNED_OUT || phoneSignIn is PhoneSignInActivity.Redeeming) {
            return MailCodeAsk.NotAsked
        }

        // The auth generation is captured before the network call; if another sign-in starts
        // meanwhile, the generation changes and this call's failure is not shown.
        val wanted = auth.generation

        signInError = null

        try {
            session.signIn.mailCode(address, session.device(deviceName()))
        } catch (e: ChiefError) {
            val offer = MailCode.askFailure(e, host = server.host)

            // Only report the failure if no other sign-in has started since.
            if (wanted == auth.generation) signInError = offer.message

            return MailCodeAsk.Refused(offer)
        }

        return MailCodeAsk.Sent
    }

    suspend fun signInWithCode(address: String, code: String) {
        pre(MailCode.addressable(address) && (MailCode.canonical(code) != null)) {
            "an address and the code its mail carried"
        }

        if (authState != AuthState.SIGNED_OUT || phoneSignIn is PhoneSignInActivity.Redeeming) return

        val wanted = auth.generation

        signInError = null

        val grant =
            try {
                session.signIn.redeemMailCode(address, code, session.device(deviceName()))
            } catch (e: ChiefError) {
                if (wanted == auth.generation) signInError = MailCode.redeemFailure(e).message

                return
            }

        try {
            // Installs with the generation captured before redeeming, not the current one.
            auth.install(server, grant, wanted)
        } catch (e: ChiefError) {
            if (wanted == auth.generation) signInError = MailCode.redeemFailure(e).message
        }
    }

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
        val probe = SessionClient(server, tokens, activeOrg = process.activeOrg)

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
            SessionClient(session.server, tokens, activeOrg = process.activeOrg)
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
        if (openChat) openChiefChat()
    }

    // The shell's account menu: the person with their photo, settings and sign out.
    override val shellAccount: ShellAccount?
        get() {
            // With no person known, the menu still shows "You".
            val who = person ?: ShellPerson("You")
            return ShellAccount(
                ShellPerson(who.name, who.email, photo.picture),
                items = listOf(
                    ShellMenuItem("Settings") { showingSettings = true },
                    ShellMenuItem("Sign out", destructive = true) { scope.launch { signOutFromShell(this@ChiefAppModel) } },
                ),
                changePhoto = photo::open,
                openSettings = { showingSettings = true },
            )
        }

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
        scope.launch { manageFacts.read() }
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
            folder = File(app.filesDir, "authority"),
            origin = origin,
            account = id,
            engine = AuthorityEngine(app),
            parent = scope,
            // Body limit of 8 MiB.
            route = { query -> session.places.core.json("/api/authz/mirror", query.map { it.first to it.second.toString() }, 8388608) },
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

    /**
     * Starts the opening, or waits for the one already running. Suspends until the opening
     * work is done; links still pending after a wait get an opening of their own.
     */
    suspend fun openConversations() {
        // If an opening is already running, wait for it instead of starting a second connect.
        // Links parked during that wait were not seen by it, so a fresh opening runs for them.
        // Otherwise this returns without opening again.
        opening?.let {
            it.join()
            return if (authState == AuthState.SIGNED_IN &&
                (pendingConversation != null || pendingCardLink != null || pendingComposer != null)
            ) {
                openConversations()
            } else {
                Unit
            }
        }
        if (authState != AuthState.SIGNED_IN) return
        // The work runs in scope rather than in the caller, so pauseConversations can cancel it
        // through the stored job while this call still suspends until it ends.
        scope.launch { performOpening() }.also { job ->
            opening = job
            job.join()
            // Clear the field only if it still holds this job, since pauseConversations or a newer
            // call may have replaced or cleared it meanwhile.
            if (opening === job) opening = null
        }
    }

    /** Stops the running opening and the open conversations. */
    fun pauseConversations() {
        opening?.cancel()
        opening = null
        chat.pause()
        WaitingWidget.appStopped(getApplication<Application>())
    }

    /**
     * Connects the chat, handing it a pending conversation or card link when it belongs to the
     * signed-in account, then fills in a pending composer draft.
     */
    suspend fun performOpening() {
        if (authState != AuthState.SIGNED_IN) return
        val accountId = this.accountId ?: return
        var conversationId: String? = null
        var messageId: String? = null
        var cardId: String? = null
        var discussionId: String? = null
        var tap: PushTap? = null
        val conversationLink = pendingConversation
        if (conversationLink != null) {
            // The link and its tap are consumed even when they belong to another account, so a
            // foreign link is reported once and never retried.
            pendingConversation = null
            tap = pendingTap
            pendingTap = null
            if (conversationLink.matches(accountId, settings.server.origin)) {
                conversationId = conversationLink.conversationId
                messageId = conversationLink.messageId
                discussionId = conversationLink.discussionId
                cardId = conversationLink.cardId
            } else {
                setLoadError("That link belongs to another Chief account.")
            }
        }
        var linkedCardId: String? = null
        var cardOption: String? = null
        val cardLink = pendingCardLink
        if (cardLink != null) {
            pendingCardLink = null
            // A conversation jump wins over a card link.
            if (conversationId == null) {
                if (cardLink.matches(accountId)) {
                    linkedCardId = cardLink.cardId
                    cardOption = cardLink.option
                } else {
                    setLoadError("That link belongs to another Chief account.")
                }
            }
        }
        chat.connect(
            session.places,
            accountId,
            conversationId,
            messageId,
            discussionId,
            if (conversationId != null) cardId else null,
            linkedCardId,
            cardOption,
            if (conversationId != null) tap else null,
        )
        // chat.connect suspends, and the owner may sign out in the meantime. Check again before
        // filling in a draft.
        if (authState != AuthState.SIGNED_IN) return
        val composer = pendingComposer
        if (composer != null) {
            pendingComposer = null
            chat.prefill(composer.target, composer.draft)
        }
    }

    fun openWebLink(link: WebLink) {
        val server = settings.server
        if (!link.isFor(server.origin)) {
            val target = link.serverOrigin?.substringAfter("://") ?: "another server"
            setLoadError(
                "That link is for $target, and this app uses ${server.host}. " +
                    "Open it in a browser, or change the server in Settings first."
            )
            return
        }
        finishFirstRun(false)
        when (link) {
            is WebLink.Join -> {
                // The join is parked first so that it survives when the owner is not yet signed
                // in.
                pendingJoin = link
                resumePendingJoin()
            }
            is WebLink.Board -> handleUrl(link.app)
            is WebLink.MemoryAsk -> {
                chat.spaces.openAsk(link.space, link.request)
                place = Place.SPACES
            }
            is WebLink.SpaceReview -> {
                scope.launch {
                    if (chat.spaces.openReviewOf(link.draft)) {
                        place = Place.SPACES
                    } else {
                        // On failure, the spaces notice moves to the chat and is cleared there, so
                        // it shows only once.
                        val notice = chat.spaces.notice
                        if (notice != null) {
                            chat.notice = notice
                            chat.spaces.notice = null
                        }
                    }
                }
            }
            is WebLink.AgentReview -> handleUrl("chief://agents/add/review/${link.draft}")
        }
    }

    fun resumePendingJoin() {
        if (pendingJoin == null) return
        when (authState) {
            AuthState.SIGNED_IN -> {
                scope.launch { acceptPendingJoin() }
            }
            AuthState.SIGNED_OUT -> setLoadError(
                "Sign in with the address the join link was sent to, and you'll join the conversation as yourself. " +
                    "New to Chief? Open the link in a browser to choose a password first."
            )
            // While booting, the join stays parked for a later resumePendingJoin call once the
            // auth state settles.
            AuthState.BOOTING -> Unit
        }
    }

    fun reportOwnerZone(zone: TimeZone = TimeZone.getDefault()) {
        if (authState != AuthState.SIGNED_IN) return
        val accountId = this.accountId ?: return
        val key = "chief.ownerZone.${settings.server.origin}|$accountId"
        // The key joins server origin and account, so each pair reports a zone once and again only
        // when the zone id changes.
        if (prefs.getString(key, null) == zone.id) return
        val account = session.places.account

        // The zone is stored only after the server accepts it, so a failed report is tried
        // again on the next call.
        scope.launch { ai.selrira.chief.app.reportOwnerZone(account, zone, this@ChiefAppModel, key) }
    }
    /**
     * Accept the pending join link for the signed-in account, then open the joined space's chat.
     * Nothing is shown if the session or account changed while the server answered.
     */
    suspend fun acceptPendingJoin() {
        val join = pendingJoin ?: return
        val account = accountId ?: return
        if (authState != AuthState.SIGNED_IN || joining) return
        // The session is captured here so that, after each suspension, identity comparison shows
        // whether it was replaced meanwhile.
        val client = session
        // The link is cleared before any check or server call, so it is tried at most once, even
        // when it names another server, fails or is abandoned.
        pendingJoin = null
        if (!join.isFor(settings.server.origin)) return
        // Blocks a second accept from starting while one awaits the server; the finally block
        // resets it on every exit, including the early returns.
        joining = true
        try {
            val accepted = client.places.spaces.acceptJoin(join.token)
            // The account may have signed out or switched while the server answered; then the
            // accepted space is not opened in the new session.
            if (session !== client || accountId != account) return
            finishFirstRun(false)
            openConversations()
            // Checked again after openConversations, right before the open space and place change.
            if (session !== client || accountId != account) return
            chat.openSpace(accepted.spaceId)
            place = Place.CONVERSATIONS
            refreshCounts()
        } catch (e: ChiefError) {
            // An error from a replaced session or account is dropped rather than shown to the new
            // one.
            if (session !== client || accountId != account) return
            loadError = when (e.code) {
                ChiefError.Code.NOT_FOUND -> "This join link isn't for the account you're signed in with, or it was used or ran out. Sign in with the address it was sent to."
                ChiefError.Code.CONFLICT -> "This join link was used already, or it ran out. Ask for a new one."
                else -> e.message
            }
        } finally {
            joining = false
        }
        // Holds because pendingJoin was nulled above; it fails only if a caller stored the same
        // link again during the call.
        post(pendingJoin != join) { "a join link is used once" }
    }

    /** Open the place a link points at, if it belongs to the signed-in account. */
    fun open(link: PlaceLink) {
        val account = accountId
        // With no signed-in account the link is opened without checking whom it belongs to.
        if (account != null && !link.matches(account)) {
            loadError = "That link belongs to another Chief account."
            return
        }
        finishFirstRun(false)
        // A Spaces link without a space clears the chosen space, showing the list.
        if (link.place == Place.SPACES && link.space == null) {
            chat.spaces.choose(null)
        }
        val space = link.space
        if (space != null) {
            when (link.place) {
                Place.CONVERSATIONS -> {
                    val message = link.message
                    if (message != null) {
                        chat.openLink(space, message, link.discussion, fromLink = true)
                    } else {
                        chat.openSpace(space, link.discussion ?: "main", true)
                    }
                }
                Place.PEOPLE -> access.space = space
                else -> chat.spaces.choose(space)
            }
        }
        if (link.place == Place.WORLD) {
            world.open(link.worldSpace, link.worldSelection, link.worldView)
        }
        // Board scope and view are applied whatever place the link names; only the board item
        // depends on the Board place.
        link.board?.let { boardScope = it }
        if (link.place == Place.BOARD) {
            boardItem = link.item
        }
        link.boardView?.let { boardView = it }
        if (link.place == Place.CAPS) {
            capsOpening = link.item
        }
        if (link.place == Place.WAITING) {
            waiting.reviewing = link.review
        }
        if (link.place == Place.AGENTS) {
            agents.enter(AgentsPart.AGENTS)
            link.agentsPage?.let { agents.openPath("/agents/$it") }
            link.item?.let { agents.open(it) }
        }
        if (link.place == Place.PROJECTS) {
            memory.openProjects(
                if (link.projectsUnfiled) ProjectsRoute.Unfiled() else link.item?.let { ProjectsRoute.Project(it) })
        }
        // The place is switched only after the models above are prepared, so the screen opens on
        // the linked state.
        place = link.place
        link.sheet?.let { chat.show(it) }
        // open is not suspending, so counts refresh in the background.
        scope.launch { refreshCounts() }
    }

    fun openCap(capId: String) {
        pre(capId.isNotEmpty()) { "a cap, by its id" }
        this.capsOpening = capId
        place = Place.CAPS
    }

    /**
     * Open the Activity screen narrowed to one agent, by the agent's id. [name] labels the
     * scope; "this agent" when not passed.
     */
    fun openActivityOf(agentId: String, name: String = "this agent") {
        pre(agentId.isNotEmpty() && agentId.length <= 40) { "an agent, by Core's id" }
        stream.narrow(StreamScope(kind = StreamScope.Kind.AGENT, id = agentId, name = name))
        place = Place.ACTIVITY
    }

    /** Open the Activity screen narrowed to one space, by its id. A blank [name] shows as "this space". */
    fun openActivityOfSpace(spaceId: String, name: String) {
        pre(spaceId.isNotEmpty() && spaceId.length <= 40) { "a space, by its id" }
        stream.narrow(
            StreamScope(kind = StreamScope.Kind.SPACE, id = spaceId, name = name.ifBlank { "this space" }))
        place = Place.ACTIVITY
    }

    /** Open a space on the Spaces place. */
    fun openSpace(spaceId: String) {
        pre(spaceId.isNotEmpty() && spaceId.length <= 200) { "a space, by its id" }
        chat.spaces.choose(spaceId)
        place = Place.SPACES
    }

    /** Open Caps on its Add a cap step. */
    fun addCap() {
        capsAdding = true
        place = Place.CAPS
        post(place == Place.CAPS && capsAdding) { "Caps opens on Add a cap" }
    }

    fun makeAgentFor(spaceId: String) {
        pre(spaceId.isNotEmpty() && spaceId.length <= 200) { "a space, by its id" }
        agents.enter(AgentsPart.AGENTS)
        // A space id that AgentSpace does not accept starts New agent with no space.
        agents.addJob(spaceId.takeIf { AgentSpace.isId(it) })
        place = Place.AGENTS
        post(place == Place.AGENTS && agents.pages.lastOrNull() is AgentsRoute.AddJob) { "Agents opens New agent" }
    }

    fun openSitePage(url: String) {
        // Trimming the trailing slash keeps "$origin/" from doubling it when the stored origin
        // already ends in one.
        val origin = settings.server.origin.trimEnd('/')
        // Only bare paths and links on this server's own origin are opened.
        val path = when {
            // A path starting with "//" is excluded because it would name another host, not a path
            // on this server.
            url.startsWith("/") && !url.startsWith("//") -> url
            url.startsWith("$origin/") -> url.removePrefix(origin)
            else -> return
        }
        // "/agentsX" is not matched; only "/agents" exactly, a subpath or a query goes to Agents.
        if (path == "/agents" || path.startsWith("/agents/") || path.startsWith("/agents?")) {
            agents.enter(AgentsPart.AGENTS)
            agents.openPath(path)
            place = Place.AGENTS
            post(place == Place.AGENTS) { "Agents shows" }
        } else {
            handleUrl("$origin$path")
        }
    }

    fun newAgentWithJob() {
        agents.enter(AgentsPart.AGENTS)
        agents.addJob(null)
        place = Place.AGENTS
        post(place == Place.AGENTS && agents.pages.lastOrNull() is AgentsRoute.AddJob) { "Agents opens New agent" }
    }

    fun openAgent(agent: String) {
        pre(agent.isNotEmpty() && agent.length <= 100 + 110) { "an agent, by its id" }
        agents.enter(AgentsPart.AGENTS)
        // "chief" is opened by its page path rather than as an agent id.
        if (agent == "chief") agents.openPath("/agents/chief") else agents.open(agent)
        place = Place.AGENTS
        post(place == Place.AGENTS) { "Agents shows" }
    }
    // ─── Opens routed from inside the app ───

    /** Show one space's discussion. */
    override fun openSpaceChat(spaceId: String) {
        // A space id is 1 to 200 characters; the same limit holds in every space open below.
        pre(spaceId.isNotEmpty() && spaceId.length <= 200) { "a space, by its id" }
        chat.openSpace(spaceId)
        place = Place.CONVERSATIONS
        post(place == Place.CONVERSATIONS) { "Chat shows" }
    }

    /** Show Projects. */
    fun openProjects() {
        memory.openProjects(null)
        scope.launch { memory.projects.readSuggestions() }
        place = Place.PROJECTS
        post(place == Place.PROJECTS) { "Projects shows" }
    }

    /** Show Manage's people page, optionally for a space. */
    fun openAccess(space: String?) {
        pre(space == null || (space.isNotEmpty() && space.length <= 200)) {
            "a space, by its id"
        }
        // A null space keeps the space already chosen rather than clearing it.
        access.space = space ?: access.space
        place = Place.PEOPLE
    }

    // ─── Settings' outward links open their pages ───

    /** Dismiss Settings and land on a page of Manage. */
    fun openFromSettings(target: Place) {
        pre(target.isManageItem()) { "Settings opens one of Manage's pages" }
        showingSettings = false
        place = target
        post(place == target && !showingSettings) { "the page shows over the frame" }
    }

    /** Settings' "Your Chief". */
    fun openYourChief(path: String = "/agents/chief") {
        // Only "/agents" or a path under "/agents/" passes, so "/agentsx" is rejected.
        pre(path == "/agents" || path.startsWith("/agents/")) { "a page of Agents" }
        agents.enter(AgentsPart.AGENTS)
        agents.openPath(path)
        openFromSettings(Place.AGENTS)
    }

    // ─── The request lifecycle's links ───

    /**
     * A request card's link. When a conversation is also named, that opens its
     * thread on the card; otherwise the card is resolved and opened by its board
     * or its conversation.
     */
    fun openCard(cardId: String, conversation: String? = null, switchPlace: Boolean = true) {
        pre(ConversationLink.card(cardId) != null) { "a card a link may name" }
        pre(conversation == null || ChatApi.isUuid(conversation)) {
            "a conversation by its UUID"
        }
        // With switchPlace false the card still opens, but the current place stays.
        if (switchPlace) place = Place.CONVERSATIONS
        if (conversation != null) {
            chat.openLink(conversation, cardId = cardId)
            // The thread opens at once, while the conversations list loads in the background.
            scope.launch { openConversations() }
        } else {
            scope.launch {
                // With no connected account, conversations load first so the card list and
                // defaultId are filled before the lookup.
                if (chat.connectedAccount == null) openConversations()
                // Resolve the card from the loaded list, then load it on its own.
                val knownCard =
                    chat.cards.firstOrNull { it.id.equals(cardId, ignoreCase = true) }
                        ?: chat.loadCard(cardId)
                val cardRow = knownCard
                // A card found neither in the list nor by loading sets loadError and opens
                // nothing.
                if (cardRow == null) {
                    loadError =
                        "This request card is no longer available. Refresh Access to see its current state."
                    return@launch
                }
                val board = cardRow.board
                if (board != null) {
                    // A board link that PlaceLink can't parse opens nothing and sets no notice.
                    PlaceLink.parse(board.link)?.let { open(it) }
                } else {
                    // A card without its own conversation falls back to the default one; only an
                    // id ChatModel.conversationId accepts is opened.
                    val fallbackConversation = cardRow.conversationId ?: chat.defaultId
                    val threadId =
                        if (fallbackConversation?.let { ChatModel.conversationId(it) } == true) {
                            fallbackConversation
                        } else {
                            null
                        }
                    if (threadId == null) {
                        chat.notice = "That card's conversation isn't here."
                    } else {
                        chat.openLink(threadId, cardId = cardId)
                    }
                }
            }
        }
    }

    /** Open a space's chat as a guest. */
    fun openGuest(spaceId: String) {
        pre(spaceId.isNotEmpty() && spaceId.length <= 200) { "a space, by its id" }
        chat.openSpace(spaceId)
        place = Place.CONVERSATIONS
    }

    /** Show the Work board, narrowed to the given scope. */
    fun openBoard(scope: BoardScope) {
        boardScope = scope
        boardItem = null
        boardReturn = null
        place = Place.BOARD
        post(place == Place.BOARD && boardScope == scope && boardReturn == null) {
            "the Work board shows, narrowed as asked"
        }
    }

    fun openBoardFrom(from: SpaceDiscussionRef) {
        openBoard(BoardScope.Space(from.space))
        // This is set after openBoard, which clears boardReturn; the other order would lose the
        // way back.
        boardReturn = from
        post(place == Place.BOARD && boardReturn == from) {
            "the space's Work board shows, the way back remembered"
        }
    }

    fun openSpaceChatFromBoard(spaceId: String) {
        pre(spaceId.isNotEmpty() && spaceId.length <= 200) { "a space, by its id" }
        // The remembered discussion is reused only when returning to the same space; any other
        // space opens "main".
        val discussion = boardReturn?.takeIf { it.space == spaceId }?.discussion ?: "main"
        chat.openSpace(spaceId, discussion)
        place = Place.CONVERSATIONS
        post(place == Place.CONVERSATIONS) { "Chat shows" }
    }

    /** Show the shared memory list. */
    fun openShared() {
        memory.openShared()
        place = Place.MEMORY
    }

    /** Show Chat, optionally on one conversation thread named by its UUID. */
    fun openChat(conversationId: String?) {
        val threadId =
            conversationId?.takeIf {
                // Only an 8-4-4-4-12 hex UUID names a thread; anything else, or null, just shows
                // Chat.
                Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$").matches(it)
            }
        if (threadId != null) {
            // Mixed-case input is accepted, and the routed link always carries it lowercased.
            handleUrl("chief://chat?conversation=${threadId.lowercase()}")
        } else {
            place = Place.CONVERSATIONS
        }
    }

    /**
     * Open the private conversation with Chief, loading conversations first when
     * it isn't known yet.
     */
    fun openChiefChat() {
        place = Place.CONVERSATIONS
        val id = chat.defaultId
        // A known default id opens right away; otherwise conversations load first.
        if (id != null) {
            chat.open(id)
            return
        }
        scope.launch {
            openConversations()
            val loaded = chat.defaultId
            if (loaded == null) {
                loadError = "Your conversation with Chief has not loaded yet."
                return@launch
            }
            chat.open(loaded)
        }
        // This checks only the place, since the launched load may still be running.
        post(place == Place.CONVERSATIONS) { "Chat shows" }
    }

    /** Open the one private conversation as a chosen acquired native executor. */
    fun openSession(target: ChatRecipient) {
        // Recipients starting with "@" are rejected here.
        pre(!target.value.startsWith("@")) { "an acquired native execution" }
        scope.launch {
            openConversations()
            val id = chat.defaultId
            if (id == null) {
                loadError = "The private conversation has not loaded yet."
                return@launch
            }
            chat.open(id)
            chat.thread?.composer?.chooseRecipient(target)
            // The place changes only after the conversation loads; on failure it stays where it
            // was.
            place = Place.CONVERSATIONS
        }
    }

    /** A Chief route becomes editable private-chat text. */
    fun askChief(request: String) {
        pre(request.isNotBlank()) { "a request says what to ask" }
        chat.prepareRequest(request)
        place = Place.CONVERSATIONS
    }

    /** Send a request to Chief straight away. */
    fun sendToChief(request: String) {
        pre(request.isNotBlank()) { "a request says what to ask" }
        chat.sendRequest(request)
        place = Place.CONVERSATIONS
    }

    /** This device's name — the device-settings name, else make-and-model. */
    fun deviceName(): String {
        // A blank or whitespace-only name falls back to make-and-model.
        val named = Settings.Global.getString(getApplication<Application>().contentResolver, "device_name")?.trim()
        // For example, "Google" and "Pixel 8" give "Google Pixel 8"; with both empty, "Android
        // phone" is used.
        val madeAndModel = listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim()
        return named?.takeIf { it.isNotEmpty() }
            ?: madeAndModel.ifEmpty { "Android phone" }
    }

    // ── What the wiring above hands on, and what the screens call ──

    /** The property's own setter has this JVM name, so this one is called apart. */
    @JvmName("showLoadError")
    fun setLoadError(message: String) {
        loadError = message
    }

    /** A push landed: the chat hears of changed cards, then the counts are read again. */
    fun onPushArrived() {
        scope.launch {
            PushArrivedNotifier(this@ChiefAppModel)()
            CountsRefresher(this@ChiefAppModel)()
        }
    }

    /** The device the agents place speaks for: this phone's id in the token store. */
    fun agentsOf(): String? = tokens.load("device_id")

    /**
     * Yields null when there is no credential, otherwise a pair of the user id and server.
     */
    fun syncOf(): Pair<String, String>? = tokens.credential?.let { it.userId to it.server }

    fun onCountsChanged() {
        scope.launch { refreshCounts() }
    }

    /** The chat's waiting cards changed: the home-screen widget gets the exact figures. */
    fun onWaitingChanged(cards: List<Card>) {
        WaitingWidget.show(getApplication(), cards.count { it.waiting }, Waiting.titles(cards))
    }

    fun onLink(link: String) = handleUrl(link)

    fun openNewOrg() = openSettings("new-org")

    fun groupedByOrg(): Boolean? = chat.orgsApart

    fun groupByOrg(grouped: Boolean) {
        chat.orgsApart = grouped
    }

    /** Conversations that ended lose their notifications and shortcuts. */
    fun onConversationsEnded(ids: Collection<String>) = ChiefPush.forgetConversations(getApplication(), ids)

    /** A conversation on screen or off it; its notifications are held back while it shows. */
    fun onConversationShown(key: String, ids: Set<String>, root: String?, shown: Boolean) =
        ChiefPush.onScreen(getApplication(), key, ids, root, shown)

    /** Conversations read up to [at] lose the notifications posted before it. */
    fun onConversationsRead(ids: Set<String>, at: Long) = ChiefPush.read(getApplication(), ids, at)

    /** Check and save a server; says what came of it, and whether it was reached. */
    suspend fun useServer(server: ChiefServer): Pair<String, Boolean> {
        val result = mutableStateOf<Pair<String, Boolean>?>(null)
        saveServerAndTest(this, server, mutableStateOf(null), result, mutableStateOf(true))
        return result.value ?: ("Chief still uses ${this.server.host}." to false)
    }
}
