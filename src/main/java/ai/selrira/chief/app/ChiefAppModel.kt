package ai.selrira.chief.app

import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.authority.AuthorityMirror
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.places.access.AccessModel
import ai.selrira.chief.places.account.YourPhoto
import ai.selrira.chief.places.agents.AgentsModel
import ai.selrira.chief.places.caps.CapSpace
import ai.selrira.chief.places.chat.ChatDraftStore
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatSavedHistory
import ai.selrira.chief.places.chat.ConversationDraftEngine
import ai.selrira.chief.places.memory.MemoryModel
import ai.selrira.chief.places.spaces.SpaceDiscussionRef
import ai.selrira.chief.places.stream.StreamFeed
import ai.selrira.chief.places.waiting.WaitingModel
import ai.selrira.chief.places.world.WorldModel
import ai.selrira.chief.push.ChiefPush
import ai.selrira.chief.push.PushTap
import ai.selrira.chief.session.AccountScreens
import ai.selrira.chief.session.Auth
import ai.selrira.chief.session.AuthState
import ai.selrira.chief.session.PhoneSignInActivity
import ai.selrira.chief.session.PhoneSignInRequest
import ai.selrira.chief.session.SessionClient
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
import ai.selrira.chief.shell.ShellPerson
import ai.selrira.chief.shell.WebLink
import ai.selrira.chief.sync.SyncEngine
import ai.selrira.chief.sync.SyncStore

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.io.File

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
    val scope: CoroutineScope = viewModelScope + Boundary.work

    /**
     * Throws ClassCastException if the application is not a ChiefApplication. It must stay above
     * the properties that read from process, because initializers run in source order.
     */
    private val process: ChiefApplication = application as ChiefApplication

    val settings: SettingsStore = process.settings

    private val tokens: TokenStore = process.tokens

    val auth: Auth = process.auth

    val authState: AuthState get() = auth.state

    private val prefs = application.getSharedPreferences("chief.app", Context.MODE_PRIVATE)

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

    private var opening: Job? = null

    private var booting: Job? = null

    private var entered: SessionClient? = null

    private var pendingCardLink: CardLink? = null

    private var pendingTap: PushTap? = null

    private var pendingComposer: ComposerLink? = null

    private var pendingConversation: ConversationLink? = null

    private var pendingJoin: WebLink.Join? = null

    private var queuedHandoff: Pair<String, String>? = null

    val chat: ChatModel = ChatModel(
        prefs,
        scope,
        ChatSavedHistory(File(application.filesDir, "chat-reading")),
        conversationDraftEngine,
        ChatDraftStore(File(application.filesDir, "chat-drafts"), prefs, scope))

    /** Tells the chat when the device gains or loses a network. */
    private val historyConnectivity = application.getSystemService(ConnectivityManager::class.java)
    /**
     * ConnectivityManager calls these off the main thread, so each change is handed to scope
     * rather than applied here.
     */
    private val historyNetwork = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Failures the boundary owns are dropped; anything else propagates.
            try {
                scope.launch { chat.networkChanged(true) }
            } catch (e: Throwable) {
                if (!Boundary.contains(e)) throw e
            }
        }

        override fun onLost(network: Network) {
            try {
                // Losing one network does not mean being offline, since the default may already
                // have moved to another, so the active network is checked again.
                scope.launch { chat.networkChanged(historyConnectivity.activeNetwork != null) }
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
        chat.spaces.chiefApiProvider = { session.chiefApi }
        agents.sync = sync
        manageFacts.sync = sync
        memory.sync = sync
        chat.onCountsChanged = { onCountsChanged() }
        chat.onWaitingChanged = { onWaitingChanged(it) }
        chat.onLink = { onLink(it) }
        orgs.openOrgsAndPeople = { openOrgsAndPeople() }
        orgs.openNewOrg = { openNewOrg() }
        // The organization id is read on each call, so changing the org changes what chat keeps
        // without rewiring.
        chat.keepsOrg = { it.inScope(orgs.organizationId) }
        orgs.groupedByOrg = { groupedByOrg() }
        orgs.groupByOrg = { groupByOrg(it) }
        chat.onConversationsEnded = { onConversationsEnded(it) }
        chat.onConversationShown = { id, rows, place, first -> onConversationShown(id, rows, place, first) }
        chat.onConversationsRead = { ids, now -> onConversationsRead(ids, now) }
        // Only a true change triggers push. The collector lives as long as scope.
        scope.launch { chat.changes.collect { changed -> if (changed) push() } }
        ChiefPush.hear(pushArrived)
        // Assigned last, so auth reaches this model only once all the wiring above is done.
        auth.screens = this
    }
}
