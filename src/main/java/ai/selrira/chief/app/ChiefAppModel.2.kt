package ai.selrira.chief.app

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.places.access.AccessModel
import ai.selrira.chief.places.account.YourPhoto
import ai.selrira.chief.places.agents.AgentsModel
import ai.selrira.chief.places.caps.CapSpace
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ConversationDraftEngine
import ai.selrira.chief.places.memory.MemoryModel
import ai.selrira.chief.places.spaces.SpaceDiscussionRef
import ai.selrira.chief.places.stream.StreamFeed
import ai.selrira.chief.places.waiting.WaitingModel
import ai.selrira.chief.places.world.WorldModel
import ai.selrira.chief.push.ChiefPush
import ai.selrira.chief.session.AccountScreens
import ai.selrira.chief.session.Auth
import ai.selrira.chief.session.AuthState
import ai.selrira.chief.session.PhoneSignInActivity
import ai.selrira.chief.session.PhoneSignInRequest
import ai.selrira.chief.session.TokenStore
import ai.selrira.chief.shell.BoardScope
import ai.selrira.chief.shell.CardLink
import ai.selrira.chief.shell.ConversationLink
import ai.selrira.chief.shell.ManageFacts
import ai.selrira.chief.shell.OrgChoice
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceCounts
import ai.selrira.chief.shell.ShellPerson
import ai.selrira.chief.sync.SyncEngine
import ai.selrira.chief.widget.WaitingWidget
import android.app.Application
import android.net.ConnectivityManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class ChiefAppModel(application: Application) : AndroidViewModel(application), AccountScreens {
    var pendingCardLink: CardLink? = null
    var pendingConversation: ConversationLink? = null
    private val scope: CoroutineScope = viewModelScope + Boundary.work
    private val tokens: TokenStore
    private val auth: Auth
    var loadError: String? by mutableStateOf(null)
    var shownPlace: Place? by mutableStateOf(null)
    var person: ShellPerson? by mutableStateOf(null)
    var boardScope: BoardScope by mutableStateOf(BoardScope.ALL)

    var boardView: String? by mutableStateOf(null)
    var boardReturn: SpaceDiscussionRef? by mutableStateOf(null)

    var capsOpening: String? by mutableStateOf(null)
    var capsMakingFor: CapSpace? by mutableStateOf(null)
    var capsAdding by mutableStateOf(false)
    var showingSettings by mutableStateOf(false)

    var signInError: String? by mutableStateOf(null)
    var googlePending by mutableStateOf(false)
    var phoneSignIn: PhoneSignInActivity? by mutableStateOf(null)
    var phoneSignInRequest: PhoneSignInRequest? by mutableStateOf(null)

    var firstRun: FirstRun? by mutableStateOf(null)

    private val conversationDraftEngine: ConversationDraftEngine
    val chat: ChatModel
    private val historyConnectivity: ConnectivityManager
    private val historyNetwork: ConnectivityManager.NetworkCallback

    // Called by ChiefPush when a push lands; the work moves onto the model's scope.
    private val pushArrived: () -> Unit = {
        scope.launch { refreshCounts() }
    }

    val counts: PlaceCounts
    val agents = AgentsModel { tokens.load("device_id") }
    val memory: MemoryModel
    val world: WorldModel
    val stream: StreamFeed
    val access: AccessModel
    /**
     * Yields null when there is no credential, otherwise a pair of the user id and server.
     */
    val sync = SyncEngine { tokens.credential?.let { it.userId to it.server } }
    val waiting: WaitingModel
    val orgs: OrgChoice
    var settingsAt: String? by mutableStateOf(null)
    val manageFacts: ManageFacts

    val people = PeopleMap(application)
    val photo = YourPhoto(application)
    var joining by mutableStateOf(false)

    val accountId: String? get() = tokens.credential?.userId
    val server: ChiefServer get() = auth.server

    // Leaving the conversations place drops any pending conversation or card link.
    var place: Place?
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
}
