package ai.selrira.chief.app

import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ChatRecipient
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.access.AccessModel
import ai.selrira.chief.places.agents.AgentsModel
import ai.selrira.chief.places.agents.AgentsPart
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.memory.MemoryModel
import ai.selrira.chief.places.spaces.SpaceDiscussionRef
import ai.selrira.chief.session.AccountScreens
import ai.selrira.chief.shell.BoardScope
import ai.selrira.chief.shell.ConversationLink
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceLink
import android.app.Application
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * The shell's state and the opens that route between its places.
 */
class ChiefAppModel(
    application: Application,
    val chat: ChatModel,
    val agents: AgentsModel,
    val memory: MemoryModel,
    val access: AccessModel,
) : AndroidViewModel(application), AccountScreens {
    /**
     * Work launched here adds Boundary.work's context and is cancelled when this view model is
     * cleared.
     */
    override val scope: CoroutineScope = viewModelScope + Boundary.work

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
        memory.projects.refreshSuggestions()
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
        pre(target.isManageItem) { "Settings opens one of Manage's pages" }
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
}
