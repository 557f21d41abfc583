package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.HeldAllow
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardAction
import ai.selrira.chief.client.places.CardOption
import ai.selrira.chief.client.places.ChatSearchHit
import ai.selrira.chief.client.places.Contact
import ai.selrira.chief.client.places.ConversationKind
import ai.selrira.chief.client.places.ConversationNotificationMode
import ai.selrira.chief.client.places.NotificationMode
import ai.selrira.chief.client.places.ConversationRow
import ai.selrira.chief.client.places.changeAgent
import ai.selrira.chief.client.places.ConversationWork
import ai.selrira.chief.client.places.Directory
import ai.selrira.chief.client.places.DirectoryAgent
import ai.selrira.chief.client.places.DirectoryArchived
import ai.selrira.chief.client.places.DirectoryArrange
import ai.selrira.chief.client.places.DirectoryArrangeRow
import ai.selrira.chief.client.places.DirectoryBefore
import ai.selrira.chief.client.places.DirectoryCap
import ai.selrira.chief.client.places.DirectoryEarlier
import ai.selrira.chief.client.places.DirectoryGroup
import ai.selrira.chief.client.places.DirectoryGuest
import ai.selrira.chief.client.places.DirectoryPerson
import ai.selrira.chief.client.places.DirectoryRows
import ai.selrira.chief.client.places.DirectorySection
import ai.selrira.chief.client.places.DirectorySectionKey
import ai.selrira.chief.client.places.DirectorySort
import ai.selrira.chief.client.places.DirectorySpace
import ai.selrira.chief.client.places.DirectoryWaiting
import ai.selrira.chief.client.places.DirectoryWaitingItem
import ai.selrira.chief.client.places.DraftPreview
import ai.selrira.chief.client.places.NotUsefulReason
import ai.selrira.chief.client.places.RowOrg
import ai.selrira.chief.client.places.SameDomainApi
import ai.selrira.chief.client.places.SameDomainPerson
import ai.selrira.chief.client.places.SameDomainSection
import ai.selrira.chief.client.places.SpaceInvitation
import ai.selrira.chief.client.places.SpaceTagChip
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.client.places.readDirectory
import ai.selrira.chief.client.places.sharedConversations
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.firstsession.FirstSessionModel
import ai.selrira.chief.places.firstsession.FirstSessionSheet
import ai.selrira.chief.places.spaces.SpaceDiscussionRef
import ai.selrira.chief.places.spaces.SpacesModel
import ai.selrira.chief.push.PushTap
import ai.selrira.chief.shell.ChatLinkSheet
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.UndoHolds

import android.content.SharedPreferences
import android.os.SystemClock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * The chat place's model: the conversation list (the directory, its sections and folds, the
 * sidebar's writes), the conversation that is open, the cards waiting on the person, and the
 * sheets and notices drawn over the list. [connect] starts it after sign-in; [pause] and [reset]
 * stop it. Every read and write goes through the [api] the connection brought.
 */
class ChatModel internal constructor(
    private val prefs: SharedPreferences,
    val scope: CoroutineScope,
    internal val history: ChatSavedHistory,
    internal val draftEngine: ConversationDraftEngine,
    internal val draftStore: ChatDraftStore,
) : ChangeFeedListener {
    /** Which side of the chat place shows. */
    enum class Focus { LIST, THREAD }

    /** How the conversation list stands. */
    sealed class ListState {
        object Idle : ListState()
        object Loading : ListState()
        object Ready : ListState()
        class Failed(val error: ChiefError) : ListState()
    }

    /** Folds the list keeps by name rather than by section key. */
    enum class Fold { Archived }

    /** The sidebar sheets drawn over the list. */
    sealed class SidebarSheet {
        /** A new group; [placing] is the row it is made for, if any. */
        data class NewGroup(val placing: String? = null) : SidebarSheet()
        data class RenameGroup(val group: DirectoryGroup, val fromArrange: Boolean = false) : SidebarSheet()
        object Arrange : SidebarSheet()
        data class Notifications(val conversationId: String) : SidebarSheet()
    }

    /** A row the list draws: what it stands for, its key, and the sidebar row its menus act on. */
    sealed class Placed(val key: String, val row: SidebarRow) {
        class Chief(val chief: ConversationRow, row: SidebarRow) : Placed("chief", row)
        class Person(val person: DirectoryPerson, row: SidebarRow) : Placed(person.rowKey ?: person.id, row)
        class Agent(val agent: DirectoryAgent, row: SidebarRow) : Placed(agent.rowKey ?: agent.agentId, row)
        class Space(val space: DirectorySpace, row: SidebarRow) : Placed(space.rowKey ?: space.id, row)

        /** The conversation a tap opens; null for a space, which opens as a space. */
        val conversationId: String? get() = row.conversationId
    }

    /** An Allow being sent from a waiting row: whether it offers an undo at once, and for whom. */
    class Allowing(val undoWanted: Boolean, val account: Int)

    /** What a guest's archive needs first: a card to answer, a waiting place, or a page. */
    sealed class GuestArchiveRequest {
        class Card(val id: String) : GuestArchiveRequest()
        class Place(val place: DirectoryWaiting) : GuestArchiveRequest()
        class Page(val address: String) : GuestArchiveRequest()
    }

    /** The note offering to undo what was just done. */
    class UndoNotice(val words: String, val undo: suspend () -> Unit)

    /** A card answered here: the card, the option, what came of it, when, and whether it allowed. */
    class Answered(val card: Card, val answer: String?, val outcome: String, val at: Instant, val allowed: Boolean)

    companion object {
        /** Whether [id] names a conversation the app can open. */
        fun conversationId(id: String): Boolean = ai.selrira.chief.client.places.ChatApi.isUuid(id)
    }

    // -- the connection ----------------------------------------------------------------------------

    /** The server's API while connected; null before [connect] and after [reset]. */
    var api: ChiefApi? by mutableStateOf(null)
        private set

    /** The signed-in account the connection is for. */
    var connectedAccount: String? by mutableStateOf(null)
        private set

    /** The person's own id on the server. */
    var me: String? by mutableStateOf(null)
        private set

    /** Bumped by every connect, pause and reset: work started under another generation stands down. */
    var generation: Int by mutableStateOf(0)
        private set

    /** Bumped when the account changes: searches and cards of another account are dropped. */
    var accountGeneration: Int by mutableStateOf(0)
        private set

    /** Set while the app is in the background or signed out. */
    var paused: Boolean by mutableStateOf(false)
        private set

    /** Whether the device has a network; reads fall back to the saved history without one. */
    var historyNetworkAvailable: Boolean by mutableStateOf(true)
        private set

    /** Bumped whenever the saved history may answer a search differently. */
    var historySearchRevision: Int by mutableStateOf(0)
        private set

    val spaces = SpacesModel(scope)
    internal val firstSession = FirstSessionModel(scope)
    val layoutQueue = SidebarQueue(scope)
    val sidebarHolds = UndoHolds(scope)

    internal val feedNews = MutableSharedFlow<FeedNews>(extraBufferCapacity = 64)

    /** What changed on the server, as the change feed and the backstop tell it. */
    val changes: SharedFlow<FeedNews> get() = feedNews

    /** The lease this connection holds on the history saved for its account. */
    internal var historyLease: String? = null
        private set

    /** Whether the change feed is connected; the backstop asks again only while it is not. */
    internal var feedConnected = false

    /** Previews already asked for on this connection. */
    internal var previewsAsked: Set<String> = emptySet()

    var onCountsChanged: (() -> Unit)? = null
    var onWaitingChanged: ((List<Card>) -> Unit)? = null
    var onLink: ((String) -> Unit)? = null
    var keepsOrg: (RowOrg?) -> Boolean = { true }
    var onConversationsEnded: ((Collection<String>) -> Unit)? = null
    var onConversationShown: ((String, Set<String>, String?, Boolean) -> Unit)? = null
    var onConversationsRead: ((Set<String>, Long) -> Unit)? = null

    /** Whether [connection] is still the live one. */
    internal fun active(connection: Int): Boolean = generation == connection && !paused && api != null

    /**
     * Connects to [api] for [accountId] and reads everything; a conversation, card or message the
     * app was opened for opens once the list is read.
     */
    suspend fun connect(
        api: ChiefApi,
        accountId: String,
        conversationId: String? = null,
        messageId: String? = null,
        discussionId: String? = null,
        cardId: String? = null,
        linkedCardId: String? = null,
        cardOption: String? = null,
        tap: PushTap? = null,
    ) {
        pre(accountId.isNotEmpty()) { "an account" }
        if (connectedAccount != accountId) {
            accountGeneration += 1
            historyLease = null
            resetState()
        }
        generation += 1
        val connection = generation
        this.api = api
        connectedAccount = accountId
        paused = false
        layoutQueue.send = { write -> sendLayout(api, write) }
        layoutQueue.sendArchive = { write -> sendArchive(api, write) }
        layoutQueue.reread = { readDirectory(api.tools, null).arrangement }
        layoutQueue.readOwed = { scope.launch { refreshGuarded() } }
        layoutQueue.notify = { notice -> sidebarNotice(notice) }
        layoutQueue.name = { key -> directory?.let { titleOf(it, key) } ?: key }
        layoutQueue.rows = { arrangeRows() }
        layoutQueue.onOverlay = { rawDirectory?.let { directory = layoutQueue.overlaid(it, null) } }
        spaces.connect(api, accountId)
        val lease = historyLease ?: UUID.randomUUID().toString().also { historyLease = it }
        history.registerHistory(accountId, api.server.origin, lease)
        history.beginHistory(accountId, api.server.origin, lease)
        if (listState !is ListState.Ready) listState = ListState.Loading
        try {
            me = api.chat.coreUserId()
            if (defaultId == null) defaultId = api.chat.defaultConversation()
        } catch (e: ChiefError) {
            if (generation == connection) directoryReadError = e
        }
        val opening = conversationId?.let { id ->
            openLink(id, messageId, discussionId, cardId, tap)
            thread
        }
        startFreshness(api, accountId)
        openConnection(scope, connection, opening)
        if (linkedCardId != null && active(connection)) openCardLink(linkedCardId, cardOption)
        scope.launch { startBackstopLoop(connection) }
    }

    /** Stops the live work while the app is away; [connect] starts it again. */
    fun pause() {
        paused = true
        generation += 1
        stopFreshness()
    }

    /** Forgets the account: everything read, every sheet and the open conversation. */
    fun reset() {
        generation += 1
        accountGeneration += 1
        val account = connectedAccount
        val origin = api?.server?.origin
        val lease = historyLease
        if (account != null && origin != null && lease != null) history.revokeHistory(account, origin, lease)
        historyLease = null
        api = null
        connectedAccount = null
        me = null
        paused = false
        stopFreshness()
        spaces.disconnect()
        firstSession.reset()
        resetState()
        offline()
    }

    /** Until a connection sets them, the sidebar's writes fail as offline. */
    private fun offline() {
        layoutQueue.send = { sidebarQueueSend(it) }
        layoutQueue.sendArchive = { sidebarQueueSendArchive(it) }
        layoutQueue.reread = { sidebarQueueReread() }
    }

    init {
        offline()
    }

    private fun resetState() {
        layoutQueue.reset()
        rawDirectory = null
        directory = null
        listState = ListState.Idle
        directoryReadError = null
        rows = emptyList()
        defaultId = null
        thread?.close()
        thread = null
        focus = Focus.LIST
        showingSpace = false
        cards = emptyList()
        settled = emptyList()
        answered.clear()
        answering = emptySet()
        cardResults.clear()
        cardNotes.clear()
        drafts.clear()
        acted = emptySet()
        allowing = emptyMap()
        sameDomainShown = null
        contacts = null
        agentChoices = null
        notice = null
        undoNotice = null
        sidebarSheet = null
        sameDomainSheet = null
        pendingLink = null
        linkChoices.clear()
        machines = emptyList()
        wakingAgent = null
        recipients = emptyList()
        recipientsError = null
        recipientsMemoryNote = null
        workPresentation?.thread?.close()
        workPresentation = null
        catchingUp = null
        seenWaiting = emptySet()
        archivedHere = emptySet()
    }

    /** The device gained or lost its network. */
    fun networkChanged(online: Boolean) {
        if (historyNetworkAvailable == online) return
        historyNetworkAvailable = online
        historySearchRevision += 1
        freshness?.networkChanged(online)
        if (online && api != null && !paused) scope.launch { refreshGuarded() }
    }

    // -- the change feed ---------------------------------------------------------------------------

    /** The account's history and change feed, while connected. */
    internal var freshness: ConversationFreshnessCoordinator? = null
        private set

    private fun startFreshness(api: ChiefApi, account: String) {
        freshness?.stop()
        val coordinator = ConversationFreshnessCoordinator(
            api, account, history, scope,
            listener = this,
            networkAvailable = historyNetworkAvailable,
        )
        freshness = coordinator
        val connection = generation
        scope.launch {
            try {
                if (active(connection)) coordinator.start()
            } catch (e: ChiefError) {
                if (generation == connection) degraded()
            }
        }
    }

    private fun stopFreshness() {
        freshness?.stop()
        freshness = null
        feedConnected = false
    }

    /** The threads the feed keeps fresh: the open one and the private work over it. */
    internal fun following(): List<ChatThread> = listOfNotNull(thread, workPresentation?.thread).distinct()

    /** The followed threads of conversation [id], while [connection] is the live one. */
    internal fun heldFor(id: String, connection: Int): List<ChatThread> =
        if (generation != connection) emptyList() else following().filter { it.id.equals(id, ignoreCase = true) }

    override fun feedConnected(connected: Boolean) {
        feedConnected = connected
    }

    override fun changed(frame: ai.selrira.chief.client.places.ChangeFrame) {
        if (paused) return
        val connection = generation
        val route = ChangeRoute.of(frame.entries.take(200)) { layoutQueue.isOwnEcho(it) }
        feedNews.tryEmit(FeedNews.Entries(frame.entries))
        if (route.sidebar) scope.launch { refreshGuarded() }
        if (route.cards) cardsChanged()
        route.spaces.forEach { spaces.spaceChanged(it) }
        for (id in route.history) heldFor(id, connection).filter { it.visible }.forEach { open -> scope.launch { open.refresh() } }
        scope.launch { followFeed(route, connection) }
    }

    override fun snapshotRequired() = everything()

    override fun interrupted() {
        feedConnected = false
    }

    override fun degraded() {
        feedConnected = false
    }

    override fun sidebarChanged() {
        if (!paused) scope.launch { refreshGuarded() }
    }

    /** Anything may have changed: read the list, the cards and the followed threads again. */
    private fun everything() {
        if (paused || api == null) return
        previewsAsked = emptySet()
        scope.launch { refreshGuarded() }
        cardsChanged()
        following().forEach { it.factsChanged() }
        spaces.spaceChanged(null)
        feedNews.tryEmit(FeedNews.Everything)
    }

    // -- the list ----------------------------------------------------------------------------------

    /** The directory as read, before the sidebar's held marks. */
    private var rawDirectory: Directory? = null

    /** The directory the list draws: the last read with the sidebar's held marks on top. */
    var directory: Directory? by mutableStateOf(null)
        private set

    var listState: ListState by mutableStateOf(ListState.Idle)
        private set

    /** Why the last read of the list failed; null once one succeeds. */
    var directoryReadError: ChiefError? by mutableStateOf(null)
        private set

    /** No retry before this [SystemClock.elapsedRealtime]. */
    internal var directoryRetryNotBefore = 0L
    internal var directoryRetryJob: Job? = null
    internal var directoryRetrySerial = 0L

    /** The conversations the person has, merged over every read. */
    var rows: List<ConversationRow> by mutableStateOf(emptyList())
        private set

    /** The person's own conversation with Chief. */
    var defaultId: String? by mutableStateOf(null)
        private set

    /** Invitations to spaces, as the spaces model read them. */
    val invitations: List<SpaceInvitation> get() = spaces.invitations

    var sameDomainShown: SameDomainSection? by mutableStateOf(null)
        private set

    val sameDomainApi: SameDomainApi? get() = api?.sameDomain

    /** What the find field holds. */
    var query: String by mutableStateOf("")

    /** The words the list is narrowed to; null while nothing is typed. */
    val findWords: String? get() = query.trim().lowercase().takeIf { it.isNotEmpty() }

    /** The space tag the spaces section is narrowed to. */
    val spaceTag: String? get() = spaces.tag

    /** The reads of the list asked, and the newest whose answer it shows. */
    private var directoryReads = 0
    private var directoryShown = 0

    /** Reads the list and everything beside it; failures show as [directoryReadError]. */
    suspend fun refresh() {
        val api = api ?: return
        val connection = generation
        val asking = ++directoryReads
        if (directory == null) listState = ListState.Loading
        val start = layoutQueue.readStart()
        try {
            val read = readDirectory(api.tools, null)
            // A later read has answered; this older answer would undo what it shows (a message come since).
            if (generation != connection || asking <= directoryShown) return
            directoryShown = asking
            rawDirectory = read
            layoutQueue.take(read.arrangement, start)
            directory = layoutQueue.overlaid(read, start)
            directoryReadError = null
            listState = ListState.Ready
        } catch (e: ChiefError) {
            if (generation != connection || asking <= directoryShown) return
            directoryReadError = e
            if (directory == null) listState = ListState.Failed(e)
            e.retryAfterMillis?.let { directoryRetryNotBefore = SystemClock.elapsedRealtime() + it }
            if (e.isTransient && directoryRetryJob == null) {
                val serial = ++directoryRetrySerial
                directoryRetryJob = scope.launch { retryDirectory(serial, connection) }
            }
            return
        }
        readConversations(api, connection)
        readCards(api, connection)
        readSameDomain(api, connection)
        readPeople(api, connection)
        readMachines(api, connection)
        if (active(connection)) {
            try {
                spaces.refresh()
            } catch (e: ChiefError) {
                setNotice(e.message)
            }
        }
        onCountsChanged?.invoke()
    }

    /** A pull on the list: reads everything again. */
    suspend fun pullRefresh() = refreshGuarded()

    /** The Arrange sheet's Try again. */
    fun reloadDirectory() {
        scope.launch { refreshGuarded() }
    }

    /** Reads the list when nothing is read yet (Settings asks for the arrangement). */
    suspend fun loadDirectory() {
        if (directory?.arrangement == null) refresh()
    }

    /** The person's conversations: their own with Chief and the shared ones. */
    private suspend fun readConversations(api: ChiefApi, connection: Int) {
        try {
            val chiefId = defaultId ?: api.chat.defaultConversation()
            val shared = api.chat.sharedConversations()
            if (generation != connection) return
            defaultId = chiefId
            val before = rows
            val chief = ConversationRow(
                id = chiefId,
                kind = ConversationKind.OWN,
                title = "Chief",
                unread = directory?.chief?.unread ?: 0,
                waiting = directory?.chief?.waiting ?: 0,
                markedUnread = directory?.chief?.markedUnread == true,
                preview = directory?.chief?.preview,
                isDefault = true,
                history = emptyList(),
            )
            rows = mergingDirectoryRows(listOf(chief) + shared, before)
            val ended = rows.filter { it.ended && before.any { b -> b.id == it.id && !b.ended } }.map { it.id }
            if (ended.isNotEmpty()) onConversationsEnded?.invoke(ended)
        } catch (e: ChiefError) {
            if (generation == connection) setNotice(e.message)
        }
    }

    /** The same-domain section the list shows; a server without it shows none. */
    internal suspend fun readSameDomain(api: ChiefApi, connection: Int) {
        try {
            val section = api.sameDomain.section()
            if (generation == connection) sameDomainShown = section
        } catch (e: ChiefError) {
            if (generation == connection) sameDomainShown = null
        }
    }

    /** The people the person can reach, for the New screens. */
    internal suspend fun readPeople(api: ChiefApi, connection: Int) {
        try {
            val read = api.chat.contacts().contacts
            if (generation == connection) contacts = read
        } catch (e: ChiefError) {
            if (generation == connection) setNotice(e.message)
        }
    }

    /** The row of a conversation, by its id or its shared id. */
    fun row(id: String): ConversationRow? =
        rows.firstOrNull { it.id.equals(id, ignoreCase = true) || it.sharedId.equals(id, ignoreCase = true) }
            ?: rows.flatMap { it.history }.firstOrNull { it.id.equals(id, ignoreCase = true) }

    /** The name a conversation goes by. */
    fun title(id: String): String {
        row(id)?.title?.let { return it }
        val directory = directory ?: return "Conversation"
        if (directory.chief?.conversationId.equals(id, ignoreCase = true)) return "Chief"
        directory.people.firstOrNull { it.conversationId.equals(id, ignoreCase = true) }?.let { return it.name }
        directory.agentRows.firstOrNull { it.conversationId.equals(id, ignoreCase = true) }?.let { return it.handle }
        directory.spaces.firstOrNull { it.row.conversationId.equals(id, ignoreCase = true) }?.let { return it.row.name }
        directory.earlier.firstOrNull { it.conversationId.equals(id, ignoreCase = true) }?.let { return it.title }
        return "Conversation"
    }

    /** The agent a conversation is with, when it is an agent's own. */
    fun agentRowFor(id: String): DirectoryAgent? =
        directory?.agentRows?.firstOrNull { it.conversationId.equals(id, ignoreCase = true) }

    /** The rows the sidebar arranges, by their placeable keys. */
    fun arrangeRows(): List<DirectoryArrangeRow> {
        val directory = directory ?: return emptyList()
        val seen = HashSet<String>()
        val people = directory.people.mapNotNull { p ->
            p.rowKey?.takeIf { seen.add(it) }?.let { DirectoryArrangeRow(it, DirectoryArrangeRow.Kind.PERSON, p.name, p.lastAt, false) }
        }
        val agents = directory.agentRows.mapNotNull { a ->
            a.rowKey?.takeIf { seen.add(it) }?.let { DirectoryArrangeRow(it, DirectoryArrangeRow.Kind.AGENT, a.handle, a.lastAt, a.hidden) }
        }
        val spaces = directory.spaces.mapNotNull { s ->
            s.rowKey?.takeIf { seen.add(it) }?.let { DirectoryArrangeRow(it, DirectoryArrangeRow.Kind.SPACE, s.row.name, null, s.hidden) }
        }
        return people + agents + spaces
    }

    /** The sections as the sidebar draws them: Pinned, the groups, then the lists. */
    private val sections: List<DirectorySection>
        get() = if (directory == null) emptyList() else DirectoryArrange.arranged(arrangeRows(), layoutQueue.shown)

    /** The row keys of a section, in the order drawn. */
    fun sectionRows(section: DirectorySectionKey): List<String> =
        sections.firstOrNull { it.key == section }?.rows ?: emptyList()

    /** The row a key stands for, narrowed to the find words. */
    private fun placed(key: String): Placed? = located(key)?.takeIf { matches(it.row.title) }

    /** The row a key stands for, whatever the find words. */
    private fun located(key: String): Placed? {
        val directory = directory ?: return null
        return directory.people.firstOrNull { it.rowKey == key }?.let { Placed.Person(it, sidebarRow(it)) }
            ?: directory.agentRows.firstOrNull { it.rowKey == key }?.let { Placed.Agent(it, sidebarRow(it)) }
            ?: directory.spaces.firstOrNull { it.rowKey == key }?.let { Placed.Space(it, sidebarRow(it)) }
    }

    private fun matches(title: String): Boolean = findWords?.let { title.lowercase().contains(it) } ?: true

    val pinnedRows: List<Placed> get() = sectionRows(DirectorySectionKey.Pinned).mapNotNull { placed(it) }

    val groups: List<DirectoryGroup> get() = layoutQueue.shown.groups

    /** Each group with its rows. */
    val groupRows: List<Pair<DirectoryGroup, List<Placed>>>
        get() = groups.map { group -> group to sectionRows(DirectorySectionKey.Group(group.groupId)).mapNotNull { placed(it) } }

    /** The spaces section: spaces neither pinned nor grouped, narrowed to the tag and the find words. */
    val spaceRows: List<DirectorySpace>
        get() {
            val directory = directory ?: return emptyList()
            val order = sectionRows(DirectorySectionKey.Spaces)
            val placedElsewhere = sections.filter { it.key != DirectorySectionKey.Spaces }.flatMap { it.rows }.toSet()
            val listed = order.mapNotNull { key -> directory.spaces.firstOrNull { it.rowKey == key } } +
                directory.spaces.filter { it.rowKey == null || (it.rowKey !in order && it.rowKey !in placedElsewhere && !it.hidden) }
            return listed.filter { space ->
                matches(space.row.name) && keepsOrg(space.org) &&
                    (spaceTag == null || spaceTagChips.any { it.tag == spaceTag && space.id in it.spaceIds })
            }
        }

    /** The tags the spaces can be narrowed to. */
    val spaceTagChips: List<SpaceTagChip> get() = spaces.tagChips

    /** Spaces grouped by their org; spaces of no org come first. */
    fun byOrg(rows: List<DirectorySpace>): List<Pair<RowOrg?, List<DirectorySpace>>> =
        rows.groupBy { it.org?.id }.map { (_, group) -> group.first().org to group }.sortedBy { it.first?.name ?: "" }

    /** Whether agents have their own section; setting it asks the server. */
    var agentsApart: Boolean
        get() = layoutQueue.shown.agentsApart
        set(value) {
            if (value != layoutQueue.shown.agentsApart) layoutQueue.act(SidebarIntent.Sections(value))
        }

    /** Whether spaces are grouped by org; setting it asks the server. */
    var orgsApart: Boolean
        get() = layoutQueue.shown.orgsApart
        set(value) {
            if (value != layoutQueue.shown.orgsApart) layoutQueue.act(SidebarIntent.Sections(value, orgs = true))
        }

    /** Chief's own row. */
    val chiefRow: Placed?
        get() {
            val chief = defaultId?.let { row(it) } ?: return null
            return Placed.Chief(chief, sidebarRow(chief)).takeIf { matches("Chief") }
        }

    private fun listRows(section: DirectorySectionKey): List<Placed> = sectionRows(section).mapNotNull { placed(it) }

    val peopleRowsApart: List<Placed> get() = listRows(DirectorySectionKey.People)
    val agentRowsApart: List<Placed> get() = listRows(DirectorySectionKey.Agents)

    /** People and agents together, each with the section it is listed in. */
    val partyRows: List<Pair<DirectorySectionKey, Placed>>
        get() = listRows(DirectorySectionKey.PeopleAndAgents).map { DirectorySectionKey.PeopleAndAgents to it }

    /** The caps with guests in them. */
    val guestCaps: List<DirectoryCap> get() = directory?.caps?.filter { it.guests.isNotEmpty() } ?: emptyList()

    /** Nothing at all to list yet. */
    val directoryIsEmpty: Boolean
        get() = directory?.let { d ->
            d.people.isEmpty() && d.agentRows.isEmpty() && d.spaces.isEmpty() && d.caps.isEmpty() && invitations.isEmpty()
        } ?: false

    val earlierRows: List<DirectoryEarlier> get() = directory?.earlier?.filter { matches(it.title) } ?: emptyList()

    val archivedRows: List<DirectoryArchived>
        get() = directory?.archived?.filter { matches(it.title) }?.sortedByArchivedAtDescending() ?: emptyList()

    /** Whether an earlier conversation is the one open. */
    fun earlierCurrent(row: DirectoryEarlier): Boolean = thread?.id.equals(row.conversationId, ignoreCase = true)

    /** The label a row carries in a section: an agent listed among people says so. */
    fun labelWith(row: Placed, scope: AssociationScope): String? = when (scope) {
        is AssociationScope.Section ->
            if (row is Placed.Agent && scope.key == DirectorySectionKey.PeopleAndAgents) "agent" else null
    }

    // -- folds -------------------------------------------------------------------------------------

    private val opens = mutableStateMapOf<String, Boolean>()

    /** The default each section was last drawn with, so that a toggle flips what shows. */
    private val drawnDefaults = HashMap<String, Boolean>()

    /** Whether a section is open; [default] until the person folds or opens it. */
    fun sectionOpen(key: String, default: Boolean = false): Boolean {
        drawnDefaults[key] = default
        return opens[key] ?: prefs.getBoolean("chat.fold.$key", default)
    }

    fun toggleFold(key: String) {
        val open = !sectionOpen(key, drawnDefaults[key] ?: true)
        opens[key] = open
        prefs.edit().putBoolean("chat.fold.$key", open).apply()
    }

    fun isOpen(fold: Fold, default: Boolean): Boolean = sectionOpen(fold.name, default)

    fun setOpen(fold: Fold, open: Boolean) {
        opens[fold.name] = open
        prefs.edit().putBoolean("chat.fold.${fold.name}", open).apply()
    }

    fun toggleFold(fold: Fold) = setOpen(fold, !isOpen(fold, false))

    private val mores = mutableStateMapOf<String, Boolean>()

    /** Whether a section's quiet rows are unfolded. */
    fun moreOpen(key: String): Boolean = mores[key] ?: false

    fun toggleMore(key: String) {
        mores[key] = !moreOpen(key)
    }

    fun groupOpen(groupId: String, default: Boolean): Boolean = sectionOpen("group:$groupId", default)

    /** Folds a group ([collapsed]) or opens it. */
    fun setGroupCollapsed(group: DirectoryGroup, collapsed: Boolean) {
        opens["group:${group.groupId}"] = !collapsed
        prefs.edit().putBoolean("chat.fold.group:${group.groupId}", !collapsed).apply()
    }

    fun toggleWaiting() = toggleFold("waiting")

    // -- news --------------------------------------------------------------------------------------

    /** What a row adds to its section's fold: news, and whether the fold should open for it. */
    fun foldNews(row: Placed): FoldNews = when (row) {
        is Placed.Chief -> chiefFoldNews()
        is Placed.Person -> row.person.let { FoldNews(it.muted, it.unread, it.news, it.markedUnread, it.waiting) }
        is Placed.Agent -> row.agent.let { FoldNews(it.muted, it.unread, it.news, false, it.waiting) }
        is Placed.Space -> foldNews(row.space)
    }

    fun foldNews(space: DirectorySpace): FoldNews =
        FoldNews(space.muted, space.row.tally.unread, space.news, false, space.row.tally.waiting)

    fun partyFoldNews(row: Placed): FoldNews = foldNews(row)

    fun chiefFoldNews(): FoldNews =
        directory?.chief?.let { FoldNews(it.muted, it.unread, it.news, it.markedUnread, it.waiting) } ?: FoldNews.NONE

    fun rowIsNews(row: Placed): Boolean = foldNews(row).isNews

    /** The person or agent a row is with, for its face. */
    fun peerFor(row: Placed): DirectoryPerson? = (row as? Placed.Person)?.person

    /** Whether a row's messages could not be read. */
    fun messagesFailedFor(row: Placed): Boolean =
        row.conversationId?.let { id -> failedReads.any { it.equals(id, ignoreCase = true) } } == true

    /** The conversations whose messages failed to read. */
    internal var failedReads: Set<String> by mutableStateOf(emptySet())

    // -- waiting -----------------------------------------------------------------------------------

    /** Places answered here, until the next read drops them. */
    internal var acted: Set<String> by mutableStateOf(emptySet())

    /** Allows on their way, by the place's key. */
    internal var allowing: Map<String, Allowing> by mutableStateOf(emptyMap())

    /** What the Waiting section draws. */
    val waitingShown: ChatWaitingShown
        get() {
            val directory = directory ?: return ChatWaitingShown.COLD
            val total = directory.waitingTotal
            if (total != null && !total.known) return ChatWaitingShown.COLD
            return ChatWaitingShown.of(
                directory.waiting,
                total,
                acted = { it.key in acted },
                held = { place -> HeldAllows.entry(place.key)?.effectiveAtMs },
                query = findWords,
                stale = directoryReadError != null,
            )
        }

    /** Opens where a waiting row is. */
    fun openWaiting(row: ChatWaitingShown.Row) = openWaiting(row.place)

    fun openWaiting(place: DirectoryWaiting) {
        val conversation = place.conversationId
        val space = place.spaceId
        when {
            space != null -> openSpace(space, place.discussionId ?: "main")
            conversation != null -> open(conversation, place.messageId)
        }
    }

    /**
     * Runs a waiting row's action: an Open gives back the address to open; an Allow the server
     * holds is held with an undo; any other answer is sent. Returns the address, or null.
     */
    suspend fun act(place: DirectoryWaiting, action: WaitingAction): String? {
        action.open?.let { path -> return api?.let { it.server.origin + path } }
        val api = api ?: return null
        val item = place.item ?: return null
        val connection = generation
        if (action.holdable) {
            val mine = Allowing(undoWanted = false, account = HeldAllows.accountNow)
            allowing = allowing + (place.key to mine)
            allowWaiting(api, action, place.key, action.label, mine, connection, item)
        } else {
            answerWaiting(api, action, this, connection, place.key, item, action.label)
        }
        return null
    }

    /** A waiting place was answered here: it leaves the list until the next read. */
    fun actedHere(key: String, cardId: String?) {
        acted = acted + key
        cardId?.let { id -> cards = cards.filter { it.id != id } }
        onWaitingChanged?.invoke(cards)
        onCountsChanged?.invoke()
    }

    /** It is not known whether an Allow went through: say so and read again. */
    internal fun allowUnknown(key: String, words: String, mine: Allowing, connection: Int) {
        if (generation != connection || mine.account != HeldAllows.accountNow) return
        setNotice("It isn't known whether \u201c$words\u201d went through. The list is read again.")
        followOnce(false)
    }

    /** Reads the list once more, now or after the held answers settle. */
    internal fun followOnce(quiet: Boolean) {
        scope.launch {
            if (!quiet) refreshGuarded()
        }
    }

    // -- sheets and notices ------------------------------------------------------------------------

    var notice: String? by mutableStateOf(null)

    @JvmName("sayNotice")
    fun setNotice(words: String?) {
        notice = words?.takeIf { it.isNotBlank() }
    }

    var undoNotice: UndoNotice? by mutableStateOf(null)

    fun undo(notice: UndoNotice) {
        undoNotice = null
        scope.launch { undoNoteAction(notice) }
    }

    fun dismissUndoNotice() {
        undoNotice = null
    }

    var sidebarSheet: SidebarSheet? by mutableStateOf(null)

    @JvmName("showSidebarSheet")
    fun setSidebarSheet(sheet: SidebarSheet?) {
        sidebarSheet = sheet
    }

    /** Ends the Arrange sheet and the sheets opened from it. */
    fun closeArrangement() {
        sidebarSheet = null
    }

    /** The row whose swipe actions are open; null or empty when none is. */
    var swipeOpen: String? by mutableStateOf(null)

    var sameDomainSheet: ChatSameDomainSheet? by mutableStateOf(null)
    var sameDomainNotice: String? by mutableStateOf(null)

    private fun sidebarNotice(said: SidebarNotice) {
        when (said) {
            is SidebarNotice.Undo -> undoNotice = UndoNotice(said.words) { layoutQueue.undo(said.operationId) }
            // A write that didn't take leaves nothing to undo: its note goes with it.
            is SidebarNotice.Retry -> { undoNotice = null; setNotice(said.words) }
            is SidebarNotice.Said -> { undoNotice = null; setNotice(said.words) }
        }
    }

    /** Opens a sheet a link named. */
    fun show(sheet: ChatLinkSheet) {
        when (sheet) {
            ChatLinkSheet.Welcome -> firstSession.sheet = FirstSessionSheet.WELCOME
            ChatLinkSheet.Invite -> firstSession.sheet = FirstSessionSheet.INVITE
            ChatLinkSheet.Domain -> sameDomainSheet = ChatSameDomainSheet.Everyone
            is ChatLinkSheet.DomainPerson -> scope.launch { openSameDomainPerson(sheet.person) }
        }
    }

    // -- the sidebar's writes ----------------------------------------------------------------------

    private suspend fun sendLayout(api: ChiefApi, write: SidebarWrite) = when (val change = write.change) {
        is SidebarWrite.Change.Row -> api.directory.move(
            change.row, change.section, change.before, change.shown, change.expectedVersion, write.operationId,
        )
        is SidebarWrite.Change.Sort -> api.directory.sort(change.section, change.sort, change.shown, write.operationId)
        is SidebarWrite.Change.Sections ->
            if (change.orgs) api.directory.orgSections(change.apart, write.operationId)
            else api.directory.sections(change.apart, write.operationId)
        is SidebarWrite.Change.Create ->
            api.directory.createGroup(change.name, change.rows, change.before, change.after, write.operationId, change.sort)
        is SidebarWrite.Change.Rename -> api.directory.renameGroup(change.group, change.name, write.operationId, write.expected)
        is SidebarWrite.Change.Move ->
            api.directory.moveGroup(change.group, change.before, change.after, write.operationId, write.expected)
        is SidebarWrite.Change.Delete -> api.directory.deleteGroup(change.group, write.operationId, write.expected)
    }

    private suspend fun sendArchive(api: ChiefApi, write: SidebarArchiveWrite) =
        api.chat.archive(write.rowKey, write.spaceId, write.archived, write.operationId, write.expectedVersion)

    /** Marks a row read, held over the reads until the server answers. */
    suspend fun markRead(row: SidebarRow) {
        val key = row.readKey ?: return
        val api = api ?: return
        val connection = generation
        val mark = layoutQueue.mark(SidebarMark.Read(key))
        overlay()
        try {
            api.markRead(key)
            layoutQueue.marked(mark)
            row.conversationId?.let { onConversationsRead?.invoke(setOf(it), System.currentTimeMillis()) }
            onCountsChanged?.invoke()
        } catch (e: ChiefError) {
            layoutQueue.unmark(mark)
            overlay()
            if (generation == connection) setNotice(e.message)
        }
    }

    /** Marks a conversation unread. */
    suspend fun markUnread(conversationId: String) {
        val api = api ?: return
        val connection = generation
        try {
            api.chat.setMarkedUnread(conversationId, true)
            if (generation == connection) refreshGuarded()
        } catch (e: ChiefError) {
            if (generation == connection) setNotice(e.message)
        }
    }

    /** Marks everything read; put back when the call fails. */
    fun markAllRead() {
        val api = api ?: return
        val cleared = layoutQueue.mark(SidebarMark.ReadAll)
        overlay()
        scope.launch { markAllReadCall(api, generation, cleared) }
    }

    /** The read-all mark held over the list, taken off when the call failed. */
    internal fun putBack(mark: UUID) {
        layoutQueue.unmark(mark)
        overlay()
    }

    /** The conversations changed here: the list shows it and the app is told. */
    internal fun conversationChanged() {
        overlay()
        feedNews.tryEmit(FeedNews.Everything)
    }

    /** Mark read when unread, unread when read. */
    suspend fun toggleRead(row: SidebarRow) {
        if (row.offersMarkRead) markRead(row) else row.conversationId?.let { markUnread(it) }
    }

    /** A row's read toggle, from its face. */
    fun mark(row: Placed) {
        scope.launch { toggleRead(row.row) }
    }

    suspend fun setMuted(row: SidebarRow, muted: Boolean) {
        row.muteKey?.let { setSidebarMuted(it, muted) }
    }

    /** Mutes or unmutes by the row's key, held over the reads until answered. */
    suspend fun setSidebarMuted(key: String, muted: Boolean) {
        val api = api ?: return
        val connection = generation
        val mark = layoutQueue.mark(SidebarMark.Muted(key, muted))
        overlay()
        try {
            setMuted(api, key, muted)
            layoutQueue.marked(mark)
        } catch (e: ChiefError) {
            layoutQueue.unmark(mark)
            overlay()
            if (generation == connection) setNotice(e.message)
        }
    }

    private fun overlay() {
        rawDirectory?.let { directory = layoutQueue.overlaid(it, null) }
    }

    fun setPinned(key: String, pinned: Boolean) {
        if (pinned) {
            layoutQueue.act(SidebarIntent.Move(key, DirectorySectionKey.Pinned, DirectoryBefore.End, null))
        } else {
            val home = DirectoryArrange.homeOf(key, agentsApart) ?: return
            layoutQueue.act(SidebarIntent.Move(key, home, DirectoryBefore.Sorted, null))
        }
    }

    fun setSidebarPinned(key: String, pinned: Boolean) = setPinned(key, pinned)

    /** Files a row into a group, or back to its list when [groupId] is null. */
    fun place(key: String, groupId: String?) {
        if (groupId == null) {
            val home = DirectoryArrange.homeOf(key, agentsApart) ?: return
            layoutQueue.act(SidebarIntent.Move(key, home, DirectoryBefore.Sorted, null))
        } else {
            layoutQueue.act(SidebarIntent.Move(key, DirectorySectionKey.Group(groupId), DirectoryBefore.Sorted, null))
        }
    }

    /** Moves a row into a section, before another row or to the end. */
    fun move(key: String, section: DirectorySectionKey, before: DirectoryBefore) {
        val shown = if (section == DirectorySectionKey.Pinned || before == DirectoryBefore.Sorted) null else sectionRows(section)
        layoutQueue.act(SidebarIntent.Move(key, section, before, shown))
    }

    fun moveUp(key: String, section: DirectorySectionKey) {
        val order = sectionRows(section)
        val at = order.indexOf(key)
        if (at <= 0) return
        move(key, section, DirectoryBefore.Before(order[at - 1]))
    }

    fun moveDown(key: String, section: DirectorySectionKey) {
        val order = sectionRows(section)
        val at = order.indexOf(key)
        if (at < 0 || at + 1 >= order.size) return
        move(key, section, order.getOrNull(at + 2)?.let { DirectoryBefore.Before(it) } ?: DirectoryBefore.End)
    }

    fun movePinned(key: String, up: Boolean) = if (up) moveUp(key, DirectorySectionKey.Pinned) else moveDown(key, DirectorySectionKey.Pinned)

    fun sort(section: DirectorySectionKey, sort: DirectorySort) {
        layoutQueue.act(SidebarIntent.Sort(section, sort, if (sort == DirectorySort.MANUAL) sectionRows(section) else null))
    }

    fun sortOf(section: DirectorySectionKey): DirectorySort = SidebarQueue.sortOf(section, layoutQueue.shown)

    fun createGroup(name: String, placing: String?) {
        layoutQueue.act(
            SidebarIntent.CreateGroup(SidebarQueue.newGroupId(), name.trim(), listOfNotNull(placing), null, groups.lastOrNull()?.groupId),
        )
        sidebarSheet = null
    }

    fun renameGroup(groupId: String, name: String) {
        layoutQueue.act(SidebarIntent.RenameGroup(groupId, name.trim()))
        sidebarSheet = null
    }

    fun deleteGroup(groupId: String) {
        layoutQueue.act(SidebarIntent.DeleteGroup(groupId))
    }

    fun deleteGroup(group: DirectoryGroup) = deleteGroup(group.groupId)

    /** Moves a group one place up or down. */
    fun moveGroup(groupId: String, up: Boolean) {
        val order = groups.map { it.groupId }
        val at = order.indexOf(groupId)
        if (at < 0) return
        if (up) {
            val before = order.getOrNull(at - 1) ?: return
            layoutQueue.act(SidebarIntent.MoveGroup(groupId, before, null))
        } else {
            val after = order.getOrNull(at + 1) ?: return
            layoutQueue.act(SidebarIntent.MoveGroup(groupId, null, after))
        }
    }

    fun moveGroupUp(group: DirectoryGroup) = moveGroup(group.groupId, true)
    fun moveGroupDown(group: DirectoryGroup) = moveGroup(group.groupId, false)

    /** Archives a row; a guest's archive asks first what it needs. */
    fun archive(row: SidebarRow) {
        val key = row.archiveKey ?: return
        layoutQueue.act(SidebarIntent.Archive(SidebarArchive(key, row.title)))
    }

    fun restore(row: SidebarRow) {
        val key = row.archiveKey ?: return
        layoutQueue.act(SidebarIntent.Restore(SidebarArchive(key, row.title), row.archived?.version))
    }

    /** Restores a row from the Archived section. */
    fun restore(row: DirectoryArchived) {
        val key = row.rowKey ?: return
        layoutQueue.act(SidebarIntent.Restore(SidebarArchive(key, row.title), row.archiveVersion))
    }

    /** What a guest's archive needs first, when its failure said so. */
    fun guestArchiveRequest(key: String): GuestArchiveRequest? {
        val issue = layoutQueue.guestArchiveIssue(key) ?: return null
        if (!issue.needsYou) return null
        val spaceId = key.removePrefix("guest:")
        directory?.waiting?.firstOrNull { it.spaceId == spaceId }?.let { return GuestArchiveRequest.Place(it) }
        return issue.openUrl?.let { GuestArchiveRequest.Page(it) }
    }

    /** The notification mode of one conversation. */
    suspend fun conversationMode(conversationId: String): ConversationNotificationMode {
        val api = api ?: throw ChiefError.wentWrong()
        return api.notifications.mode(conversationId)
    }

    /** Sets the notification mode; the answer must carry the mode asked for. */
    suspend fun setConversationMode(read: ConversationNotificationMode, mode: NotificationMode?): ConversationNotificationMode {
        val api = api ?: throw ChiefError.wentWrong()
        return api.notifications.setMode(read.conversationId, mode ?: NotificationMode.DEFAULT, read.revision)
    }

    // -- invitations and guests --------------------------------------------------------------------

    /** Joins a space the person was invited to; the spaces model says how it went. */
    suspend fun join(invitation: SpaceInvitation) {
        spaces.answer(invitation, true)
        movedSpacesNotice(this)
        refreshGuarded()
    }

    suspend fun decline(invitation: SpaceInvitation) {
        spaces.answer(invitation, false)
        movedSpacesNotice(this)
    }

    /** Ends a guest's access to the space they were brought into. */
    suspend fun endGuestAccess(guest: DirectoryGuest) {
        val api = api ?: return
        val connection = generation
        try {
            api.caps.endIntroduction(guest.introductionId)
            if (generation == connection) refresh()
        } catch (e: ChiefError) {
            if (generation == connection) setNotice(e.message)
        }
    }

    // -- same domain -------------------------------------------------------------------------------

    /** Opens a draft to a person at the person's own domain. */
    suspend fun openSameDomain(person: SameDomainPerson, domain: String) {
        sameDomainSheet = ChatSameDomainSheet.Draft(ChatSameDomainDraft(person.handle, person.name, domain, picture = person.picture))
    }

    /** Same as [openSameDomain], for a person on the Everyone sheet's page. */
    suspend fun sameDomainOpen(person: SameDomainPerson, shown: ai.selrira.chief.client.places.SameDomainList) =
        openSameDomainEveryone(this, person, shown)

    /** Opens the draft to a person a link named by handle. */
    private suspend fun openSameDomainPerson(handle: String) {
        val api = sameDomainApi ?: return
        try {
            val target = api.person(handle) ?: return
            val existing = target.conversationId
            if (existing != null) open(existing) else {
                sameDomainSheet = ChatSameDomainSheet.Draft(ChatSameDomainDraft(handle, target.name, target.domain))
            }
        } catch (e: ChiefError) {
            setNotice(e.message)
        }
    }

    /** Sends the first message to a person at the domain and opens the conversation it made. */
    suspend fun writeSameDomain(draft: ChatSameDomainDraft, text: String) {
        val api = sameDomainApi ?: return
        try {
            val conversation = api.write(draft.handle, text, draft.key)
            sameDomainSheet = null
            sameDomainNotice = null
            refreshGuarded()
            conversation?.let { open(it) }
        } catch (e: ChiefError) {
            sameDomainNotice = e.message
        }
    }

    /** The draft body's send: the words go out, then the working flag is lowered. */
    suspend fun sameDomainDraftSend(draft: ChatSameDomainDraft, words: String, working: androidx.compose.runtime.MutableState<Boolean>) =
        writeSameDomainDraft(this, draft, words, working)

    /** Mails the person a code confirming their address. */
    suspend fun sameDomainConfirm(fail: (String) -> Unit, sent: (String?) -> Unit) {
        val api = sameDomainApi ?: return sent(null)
        try {
            sent(api.confirmEmail())
        } catch (e: ChiefError) {
            fail(e.message)
            sent(null)
        }
    }

    // -- the open conversation ---------------------------------------------------------------------

    var thread: ChatThread? by mutableStateOf(null)
        private set

    /** Makes [next] the open thread; the one it replaces stops following the feed. */
    private fun makeOpen(next: ChatThread) {
        val before = thread
        if (before != null && before !== next) before.close()
        thread = next
    }

    var focus: Focus by mutableStateOf(Focus.LIST)

    /** A space's discussion shows instead of a thread. */
    var showingSpace: Boolean by mutableStateOf(false)
        private set

    val inConversation: Boolean get() = focus == Focus.THREAD

    /** Whether [thread] is the one on screen. */
    fun presents(thread: ChatThread): Boolean = focus == Focus.THREAD && this.thread === thread

    /** A link waiting for the list, to retry when it failed. */
    private var pendingLink: (() -> Unit)? = null

    /** The last link that could not open can be tried again. */
    val canRetryLink: Boolean get() = pendingLink != null

    fun retryLink() {
        val link = pendingLink ?: return
        pendingLink = null
        notice = null
        link()
    }

    /** The find keystroke: finds in the open conversation, or clears the list's find words. */
    fun toggleFind() {
        val open = thread
        if (inConversation && open != null) open.finding = !open.finding else query = ""
    }

    /** The thread keystroke: opens or closes the open conversation's reply pane. */
    fun toggleSpaceThread() {
        val open = thread ?: return
        if (inConversation) open.requestOpen = !open.requestOpen
    }

    /** Faces are asked for again: previews already asked are forgotten and the list is read. */
    fun askFacesAgain() {
        previewsAsked = emptySet()
        if (api != null && !paused) scope.launch { refreshGuarded() }
    }

    /** Forgets a link that was waiting for the list. */
    fun abandonLink() {
        pendingLink = null
    }

    /** Opens a conversation, at a message when one is given. */
    fun open(id: String, messageId: String? = null) {
        pre(id.isNotEmpty()) { "a conversation" }
        val open = thread?.takeIf { it.id.equals(id, ignoreCase = true) && it.boundSpace == null }
            ?: ChatThread(this, id, row(id)?.kind == ConversationKind.SHARED ||
                directory?.people?.any { it.conversationId.equals(id, ignoreCase = true) } == true).also { makeOpen(it) }
        showingSpace = false
        focus = Focus.THREAD
        shown(id, true)
        scope.launch { openLoad(open, messageId) }
        // Opening a conversation the person marked unread takes the mark off.
        val api = api
        if (api != null && markedUnread(id)) scope.launch { clearMark(api, id, generation) }
    }

    /** Tells the push layer that conversation [id] went on or off screen: its notifications are held back while it
     *  shows. The same key goes on and off. */
    internal fun shown(id: String, on: Boolean) {
        // A conversation not listed yet (the first run's chat) is known by its id alone.
        val row = row(id)
        onConversationShown?.invoke(id, setOfNotNull(id, row?.id, row?.sharedId), null, on)
    }

    /** Whether the person marked conversation [id] unread. */
    private fun markedUnread(id: String): Boolean {
        val directory = directory ?: return false
        val chief = directory.chief
        if (chief != null && chief.conversationId.equals(id, ignoreCase = true)) return chief.markedUnread
        return directory.people.any { it.conversationId.equals(id, ignoreCase = true) && it.markedUnread } ||
            rows.any { it.id.equals(id, ignoreCase = true) && it.markedUnread }
    }

    private suspend fun openLoad(opened: ChatThread, messageId: String?) {
        try {
            opened.load(messageId)
        } catch (e: Throwable) {
            if (!Boundary.contains(e)) throw e
            Boundary.workEnded()
        }
    }

    /** Opens a list row: a space as a space, anything else as its conversation. */
    fun open(row: Placed) {
        when (row) {
            is Placed.Space -> openSpace(row.space.id)
            else -> row.conversationId?.let { open(it) }
        }
    }

    /** Opens where a link points: a space (by its id) or a conversation, at a message or card. */
    fun openLink(
        target: String,
        messageId: String? = null,
        discussionId: String? = null,
        cardId: String? = null,
        tap: PushTap? = null,
        fromLink: Boolean = false,
    ) {
        if (!conversationId(target)) {
            if (messageId != null) {
                openSpace(target, discussionId ?: "main", fromLink)
                scope.launch { openThreadInMain(null, SpaceDiscussionRef(target, discussionId ?: "main"), messageId, null, null) }
            } else {
                openSpace(target, discussionId ?: "main", fromLink)
            }
            return
        }
        open(target, messageId)
        if (cardId != null) scope.launch { thread?.let { openCardIn(it, cardId) } }
    }

    private suspend fun openCardIn(thread: ChatThread, cardId: String) {
        loadCard(cardId)?.let { card -> if (cards.none { it.id == card.id }) cards = cards + card }
    }

    /** Opens the conversation a card lives in; [option] answers it when given. */
    fun openCardLink(cardId: String, option: String? = null) {
        scope.launch {
            val card = cards.firstOrNull { it.id.equals(cardId, ignoreCase = true) } ?: loadCard(cardId)
            if (card == null) {
                setNotice("This request card is no longer available.")
                pendingLink = { openCardLink(cardId, option) }
                return@launch
            }
            val home = card.conversationId ?: defaultId
            if (option != null) linkChoices[card.id] = option
            if (home != null) open(home)
            if (option != null) card.options.firstOrNull { it.id == option }?.let { answer(card, it) }
        }
    }

    /** One card by its id; null when it cannot be read. */
    suspend fun loadCard(cardId: String): Card? {
        val api = api ?: return null
        return try {
            api.chat.card(cardId)
        } catch (e: ChiefError) {
            null
        }
    }

    /** Opens a space's discussion in the chat place. */
    fun openSpace(space: String, discussion: String = "main", fromLink: Boolean = false) {
        spaces.open = SpaceDiscussionRef(space, discussion)
        showingSpace = true
        focus = Focus.THREAD
        if (fromLink) spaces.choose(space)
    }

    /** The thread of a space's discussion; the open one when it is already mounted. */
    internal fun mountSpaceConversation(ref: SpaceDiscussionRef): ChatThread? {
        val open = thread
        if (open != null && open.boundSpace == ref.space && open.discussion == ref.discussion) return open
        val id = spaces.discussions[ref.space]?.conversationId ?: spaces.row(ref.space)?.conversationId
            ?: directory?.spaces?.firstOrNull { it.id == ref.space }?.row?.conversationId ?: return null
        return ChatThread(this, id, true, ref.space, ref.discussion).also { makeOpen(it) }
    }

    /**
     * Opens a thread of a space's main discussion at one of its messages, through the thread
     * [threadId] names when it is the open one.
     */
    suspend fun openThreadInMain(space: String, threadId: String?, root: String, messageId: String) {
        openSpace(space)
        openThreadInMain(thread?.takeIf { it.id == threadId }, SpaceDiscussionRef(space, "main"), root, null, messageId)
    }

    /** Opens an agent's own conversation. */
    suspend fun openAgentConversation(agentId: String) {
        directory?.agentRows?.firstOrNull { it.agentId == agentId }?.let { open(it.conversationId) }
            ?: onLink?.invoke("chief://agents/$agentId")
    }

    suspend fun openDirect(agent: DirectoryAgent) = open(agent.conversationId)

    /** Opens or starts the conversation with a person on Chief, bringing in Chief when [withChief]. */
    suspend fun openDm(userId: String, withChief: Boolean) {
        val api = api ?: return
        try {
            val started = api.chat.conversationWith(userId)
            if (withChief) started.conversationId?.let { api.chat.changeAgent(it, "chief", true) }
            refreshGuarded()
            started.conversationId?.let { open(it) }
        } catch (e: ChiefError) {
            setNotice(e.message)
        }
    }

    /** Starts a conversation with someone by e-mail; someone not on Chief gets an invitation. */
    suspend fun messageSomeone(toEmail: String, injectChief: Boolean) {
        val api = api ?: return
        try {
            val started = api.chat.start(toEmail.trim(), includeChief = injectChief)
            refreshGuarded()
            started.conversationId?.let { open(it) } ?: setNotice("Invitation sent to ${toEmail.trim()}.")
        } catch (e: ChiefError) {
            setNotice(e.message)
        }
    }

    /** Starts a conversation with a contact. */
    suspend fun messageSomeone(to: Contact, injectChief: Boolean) {
        val existing = to.conversationId
        if (existing != null) open(existing) else openDm(to.id, injectChief)
    }

    /** A new conversation with Chief. */
    suspend fun newChat() = newConversation()

    suspend fun newConversation() {
        val api = api ?: return
        try {
            val id = api.chat.newConversation()
            refreshGuarded()
            open(id)
        } catch (e: ChiefError) {
            setNotice(e.message)
        }
    }

    /** Goes to another part of the app beside the chat. */
    fun selectSurface(surface: ChatSurface) {
        when (surface) {
            ChatSurface.Agents -> onLink?.invoke("chief://agents")
        }
    }

    /** Opens the conversation a search hit is in, at its message. */
    fun openSearchHit(hit: ChatSearchHit) {
        val space = hit.spaceId
        if (space != null && hit.discussionId != null) openLink(space, hit.messageId, hit.discussionId)
        else open(hit.conversationId, hit.messageId)
    }

    /** Searches the history saved on this device, under this connection's lease. */
    internal suspend fun searchSavedHistory(
        query: String,
        conversationId: String?,
        discussionId: String?,
        incarnation: String?,
    ): ChatSavedHistory.SearchMatches {
        val origin = api?.server?.origin ?: return ChatSavedHistory.SearchMatches()
        val account = connectedAccount ?: return ChatSavedHistory.SearchMatches()
        val lease = historyLease ?: return ChatSavedHistory.SearchMatches()
        return history.search(account, origin, lease, query, conversationId, discussionId, incarnation)
    }

    /** A composer draft a link carried: the words go into the conversation it names. */
    fun prefill(target: String, draft: String?) {
        val id = defaultId
        if (id == null) {
            pendingLink = { prefill(target, draft) }
            return
        }
        open(id)
        val opened = thread ?: return
        val api = api ?: return
        // Chief's own conversation takes the words as they are; another target names the session to address.
        if (draft != null && target == "chief") opened.composer.writeDraft(draft)
        else if (draft != null) scope.launch { prefillDraft(api, target, this@ChatModel, generation, opened, draft) }
    }

    /** Puts a request into the Chief conversation's composer. */
    fun prepareRequest(request: String) = prefill("chief", request)

    /** Sends a request to Chief at once. */
    fun sendRequest(request: String) {
        val id = defaultId ?: return prefill("chief", request)
        val api = api ?: return
        open(id)
        scope.launch {
            try {
                api.chat.send(id, UUID.randomUUID().toString(), request)
                thread?.takeIf { it.id == id }?.let { openLoad(it, null) }
            } catch (e: ChiefError) {
                setNotice(e.message)
            }
        }
    }

    // -- cards -------------------------------------------------------------------------------------

    /** The cards waiting on the person. */
    var cards: List<Card> by mutableStateOf(emptyList())
        private set

    /** Cards settled lately. */
    var settled: List<Card> by mutableStateOf(emptyList())
        private set

    val answered = mutableStateMapOf<String, Answered>()
    var answering: Set<String> by mutableStateOf(emptySet())
    val cardResults = mutableStateMapOf<String, String>()
    val cardNotes = mutableStateMapOf<String, String>()

    /** Draft previews, by card. */
    val drafts = mutableStateMapOf<String, DraftPreview>()

    /** Cards put away after a Later, with when. */
    internal val putAway = mutableStateListOf<Pair<String, Instant>>()

    /** The cards of one conversation. */
    fun cards(conversationId: String): List<Card> = cards.filter { it.conversationId.equals(conversationId, ignoreCase = true) }

    private suspend fun readCards(api: ChiefApi, connection: Int) {
        try {
            val page = api.chat.cards()
            if (generation != connection) return
            cards = page.cards
            onWaitingChanged?.invoke(cards)
        } catch (e: ChiefError) {
            if (generation == connection) setNotice(e.message)
        }
    }

    /** The cards changed on the server: read them again. */
    fun cardsChanged() {
        val api = api ?: return
        val connection = generation
        scope.launch { readCards(api, connection) }
    }

    /** Answers a card with an option. */
    suspend fun answer(card: Card, option: CardOption) {
        val api = api ?: return
        settle(card) {
            val (outcome, allowed) = answerCard(api, card, option, false) ?: return@settle null
            answered[card.id] = Answered(card, option.id, outcome, Instant.now(), allowed)
            outcome to allowed
        }
    }

    /** Answers a card with words. */
    suspend fun answer(card: Card, text: String) {
        val api = api ?: return
        settle(card) {
            api.chat.answer(card.id, text = text)
            answered[card.id] = Answered(card, null, "Answered", Instant.now(), false)
            "Answered" to false
        }
    }

    /** Runs one card write, marking the card busy, and shows what came of it. */
    internal suspend fun settle(card: Card, write: suspend () -> Pair<String, Boolean>?) {
        if (card.id in answering) return
        answering = answering + card.id
        val connection = generation
        try {
            val outcome = write() ?: return
            if (generation != connection) return
            cardResults[card.id] = outcome.first
            cardNotes.remove(card.id)
            if (!outcome.second) cards = cards.filter { it.id != card.id }
            onWaitingChanged?.invoke(cards)
        } catch (e: ChiefError) {
            if (generation == connection) cardNotes[card.id] = e.message
        } finally {
            answering = answering - card.id
        }
    }

    /** Acts on a card: dismiss, done, resolve, send, discard… */
    suspend fun act(card: Card, action: CardAction, version: String? = null, editedBody: String? = null) {
        val api = api ?: return
        if (action == CardAction.SEND && version == null) {
            cardNotes[card.id] = "Open the draft again before sending it."
            return
        }
        if (action == CardAction.EDIT && editedBody.isNullOrEmpty()) return
        settle(card) {
            val outcome = when (action) {
                CardAction.SEND, CardAction.DISCARD, CardAction.EDIT -> {
                    api.chat.act(card.id, action, version = version, editedBody = editedBody)
                    when (action) {
                        CardAction.SEND -> "Sent" to true
                        CardAction.DISCARD -> "Discarded" to false
                        else -> "Draft changed" to true
                    }
                }
                else -> api.actOnCard(card, action)
            }
            if (action != CardAction.EDIT) answered[card.id] = Answered(card, null, outcome.first, Instant.now(), false)
            outcome
        }
    }

    suspend fun snooze(card: Card, until: Instant) {
        val api = api ?: return
        settle(card) { snooze(api, card, until) }
    }

    /** Parks waiting work for three hours, through the cards that authorize it. */
    fun later(waits: List<ConversationWork>): Job = scope.launch {
        later(cards.filter { card -> waits.any { it.id == card.authorizationWorkId } })
    }

    suspend fun notUseful(card: Card, reason: NotUsefulReason, words: String = "") {
        val api = api ?: return
        settle(card) { api.notUseful(card, reason, words) }
    }

    /** Shows a held draft's undo while it is held. */
    fun showHeldDraft(card: Card, held: ai.selrira.chief.client.HeldDraft) {
        cardResults[card.id] = "Sending\u2026"
    }

    /** Holds an Allow on a card with its undo. */
    internal fun holdCard(card: Card, option: CardOption, held: HeldAllow, api: ChiefApi) {
        val connection = generation
        HeldAllows.hold(
            key = card.id,
            words = option.label,
            effectiveAtMs = held.effectiveAtMs,
            undo = { api.undoHeldCard(held); null },
            undone = { e -> if (generation == connection && e != null) cardNotes[card.id] = e.message },
            settled = { if (generation == connection) cardsChanged() },
        )
    }

    /** What an answered card says came of it. */
    internal suspend fun outcome(api: ChiefApi, card: Card, option: CardOption): Pair<String, Boolean> =
        option.label to (option.id in WaitingActs.YESES)

    /** Resumes an agent that was paused. */
    suspend fun resumeAgent(agent: DirectoryAgent) = resumeAgentById(agent.agentId)

    suspend fun resumeAgentById(agentId: String) {
        val api = api ?: return
        if (wakingAgent != null) return
        wakingAgent = agentId
        try {
            api.agentsPlace.resume(agentId)
            refreshGuarded()
            // The open conversation reads again what its staff delivered meanwhile.
            thread?.resumeAgentById()
        } catch (e: ChiefError) {
            setNotice(e.message)
        } finally {
            wakingAgent = null
        }
    }

    /** Resumes every paused agent at once. */
    suspend fun resumeAllAgents() {
        val api = api ?: return
        try {
            api.agentsPlace.resume()
            refreshGuarded()
            thread?.resumeAllAgents()
        } catch (e: ChiefError) {
            setNotice(e.message)
        }
    }

    suspend fun pauseAgent(agent: DirectoryAgent) {
        val api = api ?: return
        if (wakingAgent != null) return
        wakingAgent = agent.agentId
        try {
            api.agentsPlace.pause(agent.agentId)
            refreshGuarded()
        } catch (e: ChiefError) {
            setNotice(e.message)
        } finally {
            wakingAgent = null
        }
    }

    // -- more card answers -------------------------------------------------------------------------

    /** The option a link chose for a card, by card id, until the card is answered. */
    val linkChoices = mutableStateMapOf<String, String>()

    /** Answers a lesson card: "accept", "no", or "edit" with the reworded [text]. */
    suspend fun answerLesson(card: Card, decision: String, text: String? = null) {
        val api = api ?: return
        settle(card) {
            api.chat.answer(card.id, option = decision, text = text?.takeIf { it.isNotBlank() })
            val words = when (decision) {
                "accept" -> "Kept as a lesson"
                "edit" -> "Kept, reworded"
                else -> "Not kept"
            }
            answered[card.id] = Answered(card, decision, words, Instant.now(), decision != "no")
            words to false
        }
    }

    /** Answers an offer card: turn it on, or not now. */
    suspend fun answerOffer(card: Card, turnOn: Boolean) {
        val api = api ?: return
        settle(card) {
            val outcome = ai.selrira.chief.places.chat.answerOffer(api, card, turnOn)
            answered[card.id] = Answered(card, if (turnOn) "turn_on" else "not_now", outcome.first, Instant.now(), outcome.second)
            outcome
        }
    }

    /** Answers a quieter offer: "quieter" or "keep". */
    suspend fun answerQuieter(card: Card, choice: String) {
        val api = api ?: return
        settle(card) {
            api.chat.answer(card.id, option = choice)
            val words = if (choice == "quieter") "Quieter from now on" else "Kept as it is"
            answered[card.id] = Answered(card, choice, words, Instant.now(), false)
            words to false
        }
    }

    suspend fun keepCard(card: Card) = quieterKeepAnswer(this, card)

    suspend fun quieterCard(card: Card) = quieterQuieterAnswer(this, card)

    /** A typed reply to a card's question. */
    suspend fun replyToCard(card: Card, text: String) {
        if (text.isBlank()) return
        val api = api ?: return
        settle(card) {
            val outcome = answerText(api, card, text)
            answered[card.id] = Answered(card, null, outcome.first, Instant.now(), outcome.second)
            outcome
        }
    }

    /** Says a card was not useful, with a reason and optional words. */
    suspend fun discounted(card: Card, reason: NotUsefulReason, note: String) = notUseful(card, reason, note)

    /** Brings back a card that was cleared. */
    suspend fun bringBack(card: Card, cleared: ai.selrira.chief.client.places.CardCleared) {
        val api = api ?: return
        try {
            api.waiting.bringBack(cleared.item)
            answered.remove(card.id)
            cardResults.remove(card.id)
            cardsChanged()
        } catch (e: ChiefError) {
            cardNotes[card.id] = e.message
        }
    }

    /** Sends a card's draft, bound to the version that was shown. */
    suspend fun sendDraft(card: Card, draft: DraftPreview) = sendDraft(this, card, draft)

    /** Discards a card's draft. */
    suspend fun discardDraft(card: Card, draft: DraftPreview?) = discardDraft(this, card, draft)

    /** Rewrites a card's draft to [text], then reads it again. */
    suspend fun editDraft(card: Card, text: String) {
        if (text.isEmpty()) return
        act(card, CardAction.EDIT, drafts[card.id]?.version, text)
        loadDraft(card)
    }

    /** Reads a draft card's words. */
    suspend fun loadDraft(card: Card) {
        val api = api ?: return
        try {
            drafts[card.id] = api.chat.draftPreview(card.id)
        } catch (e: ChiefError) {
            cardNotes[card.id] = e.message
        }
    }

    /** Runs the work a card held, anyway. */
    suspend fun runAnyway(card: Card) {
        val api = api ?: return
        settle(card) {
            val outcome = runAnyway(api, card)
            answered[card.id] = Answered(card, null, outcome.first, Instant.now(), outcome.second)
            outcome
        }
    }

    /** A recovery card's action: "check_again" or "resume_agent". */
    suspend fun recover(card: Card, action: String) {
        when (action) {
            "check_again" -> act(card, CardAction.CHECK_AGAIN)
            "resume_agent" -> act(card, CardAction.RESUME_AGENT)
        }
    }

    /** Opens the page an agent's setup needs approved. */
    suspend fun followSetup(setup: ai.selrira.chief.client.places.AgentSetupOutcome, uri: androidx.compose.ui.platform.UriHandler) =
        openApprovalPage(this, setup, uri)

    /** The browser address that connects the calendar for a consent card; null without a path. */
    suspend fun calendarConsentHandoff(card: Card): String? {
        val api = api ?: return null
        val path = card.calendarConsentPath ?: return null
        return api.account.handoff(ai.selrira.chief.client.places.HandoffTarget.BROWSER, path).url
    }

    /** Opens the calendar-connect page; what went wrong, or null. */
    suspend fun startConsent(card: Card, uri: androidx.compose.ui.platform.UriHandler): String? =
        try {
            calendarConsentHandoff(card)?.let { uri.openUri(it) }
            null
        } catch (e: ChiefError) {
            e.message
        } catch (e: android.content.ActivityNotFoundException) {
            "The connection page could not be opened."
        } catch (e: IllegalArgumentException) {
            "The connection page could not be opened."
        }

    /**
     * Chooses an access option on a Chief access card. An option that needs the device's unlock
     * (ongoing access) asks for the screen lock first: the Intent returned is the credential screen,
     * and [finishAccess] answers once the person confirmed there. Without a screen lock, or when the
     * screen can't be made, nothing is answered: the card says why and null is returned. Any other
     * option is answered at once and null is returned. [grantMode] is the grant's kind
     * ("standing"); the answer tool takes none.
     */
    suspend fun grantAccess(card: Card, option: CardOption, grantMode: String, context: android.content.Context): android.content.Intent? {
        if (!card.needsUnlock(option)) {
            finishAccess(card, option, grantMode)
            return null
        }
        cardNotes.remove(card.id)
        val keyguard = context.getSystemService(android.app.KeyguardManager::class.java)
        try {
            @Suppress("DEPRECATION")
            val intent = if (keyguard != null && keyguard.isDeviceSecure) keyguard.createConfirmDeviceCredentialIntent(option.label, null) else null
            if (intent != null) return intent
            cardNotes[card.id] = "Set a device screen lock to confirm ongoing access. Access was not granted."
        } catch (e: SecurityException) {
            cardNotes[card.id] = "Device authentication is unavailable. Access was not granted."
        }
        return null
    }

    /** Answers an access card once the person confirmed; what went wrong, or null. */
    suspend fun finishAccess(card: Card, option: CardOption, grantMode: String): String? {
        answer(card, option)
        return cardNotes[card.id]
    }

    // -- agents ------------------------------------------------------------------------------------

    /** The person's machines, for mentions and where work runs. */
    var machines: List<ai.selrira.chief.client.places.Machine> by mutableStateOf(emptyList())
        private set

    internal suspend fun readMachines(api: ChiefApi, connection: Int) {
        try {
            val read = api.agents.machines()
            if (generation == connection) machines = read
        } catch (e: ChiefError) {
            // Machines are an extra: the list stays as it was.
        }
    }

    /** The agent being woken, paused or resumed; its controls wait meanwhile. */
    var wakingAgent: String? by mutableStateOf(null)
        private set

    /** Wakes an agent and opens its conversation. */
    suspend fun wakeAgent(agent: DirectoryAgent) {
        val api = api ?: return
        if (wakingAgent != null) return
        wakingAgent = agent.agentId
        try {
            val woke = api.agentsPlace.wake(agent.agentId)
            woke.holdReason?.let { setNotice(it) }
            open(agent.conversationId)
        } catch (e: ChiefError) {
            setNotice(e.message)
        } finally {
            wakingAgent = null
        }
    }

    // -- the composer's recipients -----------------------------------------------------------------

    /** Whether the open composer has focus (the header folds on small screens while typing). */
    var composerFocused: Boolean by mutableStateOf(false)

    var recipients: List<ai.selrira.chief.client.places.ChatRecipient> by mutableStateOf(emptyList())
        private set
    var readingRecipients: Boolean by mutableStateOf(false)
        private set
    var recipientsError: String? by mutableStateOf(null)
        private set
    var recipientsMemoryNote: String? by mutableStateOf(null)
        private set

    /** Reads the sessions a message can be sent to. */
    suspend fun refreshRecipients() {
        val api = api ?: return
        if (readingRecipients) return
        readingRecipients = true
        val connection = generation
        try {
            val read = api.chat.recipients()
            if (generation != connection) return
            recipients = read.sessions
            recipientsMemoryNote = read.memoryNote
            recipientsError = null
        } catch (e: ChiefError) {
            if (generation == connection) recipientsError = e.message
        } finally {
            readingRecipients = false
        }
    }

    /** Puts back drafts the recovery review had put away. */
    fun restoreParsedSpecs(dropped: List<ChatThread.DiscardedDraft>) {
        val open = thread ?: return
        dropped.forEach { open.undoDiscard(it.id) }
    }

    /** Whether [thread] is the person's own conversation with Chief. */
    fun privateChief(thread: ChatThread): Boolean =
        !thread.shared && thread.boundSpace == null && thread.id.equals(defaultId, ignoreCase = true)

    /** Fills [thread]'s composer: to [match], saying [draft]. */
    fun fill(thread: ChatThread, match: ai.selrira.chief.client.places.ChatRecipient, draft: String) {
        thread.composer.chooseRecipient(match)
        thread.composer.writeDraft(draft)
    }

    /** The first-day card shown in the Chief conversation, while the first day is unfinished. */
    fun firstSessionCard(thread: ChatThread): ai.selrira.chief.client.places.FirstSessionCard? =
        if (privateChief(thread)) firstSession.session?.card else null

    /** Follows a first-day link (an in-app `chief://` one). */
    fun follow(link: ai.selrira.chief.client.places.FirstSessionLink) {
        onLink?.invoke(link.app)
    }

    // -- waiting rows in a conversation ------------------------------------------------------------

    private var seenWaiting: Set<String> by mutableStateOf(emptySet())

    /** Whether any of these waiting rows is new to the person. */
    fun unseen(rows: List<String>): Boolean = rows.any { it !in seenWaiting }

    fun saw(rows: List<String>) {
        seenWaiting = (seenWaiting + rows).let { if (it.size > 512) it.toList().takeLast(512).toSet() else it }
    }

    /** How many cards wait on the person in conversations other than [threadId]. */
    fun waitingElsewhere(threadId: String): Int =
        cards.count { card ->
            card.waiting && card.needsDecision && answered[card.id] == null &&
                card.conversationId != null && !card.conversationId.equals(threadId, ignoreCase = true)
        }

    /** The title of the conversation cards point home to. */
    fun homeTitle(home: String, sharedId: String?): String = title(sharedId ?: home)

    /** The in-app link that opens that conversation. */
    fun linkFor(home: String, sharedId: String?): String = "chief://chat?conversation=${(sharedId ?: home).lowercase()}"

    // -- other opens -------------------------------------------------------------------------------

    /** The private work sheet shown over a conversation. */
    internal var workPresentation: ChatPrivateWork? by mutableStateOf(null)
        private set

    /**
     * Opens the progress and chat of [work] over [thread]: a private thread with Chief about the
     * origin conversation, only for the work's owner.
     */
    fun openWork(work: ConversationWork, thread: ChatThread) {
        val me = me ?: return
        val home = defaultId ?: return
        if (!work.ownerId.equals(me, ignoreCase = true)) return
        workPresentation = ChatPrivateWork(ChatThread(this, home, false), thread, title(thread.id), me)
    }

    fun closePrivateWork() {
        workPresentation?.thread?.close()
        workPresentation = null
    }

    /** Opens the discussion a space thread's [root] message started. */
    fun openSpaceDiscussion(space: String?, root: String) {
        if (space == null || root.isEmpty()) return
        openSpace(space, root.lowercase())
    }

    /**
     * Branches a private conversation from one of my messages: a new conversation named after
     * the origin, opened with that message's words in the composer.
     */
    suspend fun forkConversationAt(thread: ChatThread, message: ai.selrira.chief.client.places.ThreadMessage) {
        val api = api ?: return
        try {
            val id = api.chat.newConversation(title = "From ${title(thread.id)}".take(200))
            refreshGuarded()
            open(id)
            this.thread?.takeIf { it.id == id }?.composer?.writeDraft(message.text)
        } catch (e: ChiefError) {
            setNotice(e.message)
        }
    }

    /** Opens a conversation by its id or a list key ("chief", "space:…", "person:…"). */
    fun openChat(key: String) {
        when {
            key == "chief" -> defaultId?.let { open(it) }
            conversationId(key) -> open(key)
            else -> located(key)?.let { open(it) } ?: openLink(key)
        }
    }

    /** Opens a space's discussion and shows the chat place. */
    fun openDiscussion(space: String, discussion: String, openPlace: (ai.selrira.chief.shell.Place) -> Unit) {
        openSpace(space, discussion)
        openPlace(ai.selrira.chief.shell.Place.CONVERSATIONS)
    }

    /** A line said by the app (e.g. "SUMMON: <space>") in the Chief conversation. */
    fun appendSystem(words: String) {
        val home = defaultId ?: return setNotice(words)
        open(home)
        thread?.setNotice(words)
    }

    /** Opens or starts the conversation with a contact. */
    suspend fun converse(contact: Contact) = messageSomeone(contact, injectChief = false)

    /** Keeps the words the server held for a space's discussion. */
    fun keepSpaceWords(words: ai.selrira.chief.places.spaces.HeldSpaceWords) = spaces.holdWords(words)

    /**
     * The thread of a space conversation [conversationId] at [discussion], for writing into its
     * composer: the open one when it is that, else a new one made open.
     */
    fun externalSpaceThread(conversationId: String, discussion: String): ChatThread {
        val open = thread
        if (open != null && open.id.equals(conversationId, ignoreCase = true) && open.discussion == discussion) return open
        val space = spaces.open?.space
        return ChatThread(this, conversationId, true, space, discussion).also { makeOpen(it) }
    }

    // -- catching up -------------------------------------------------------------------------------

    /** The space discussion being caught up on privately. */
    var catchingUp: SpaceDiscussionRef? by mutableStateOf(null)
        private set

    fun catchUp(ref: SpaceDiscussionRef) = catchUpPrivately(ref)

    /** Asks Chief, privately, to catch the person up on a space discussion, then opens that chat. */
    fun catchUpPrivately(ref: SpaceDiscussionRef) {
        val api = api ?: return
        val account = connectedAccount ?: return
        if (catchingUp != null) return
        catchingUp = ref
        scope.launch {
            try {
                val id = api.spaces.privateCatchUp(ref.space, ref.discussion, account, UUID.randomUUID().toString())
                open(id)
            } catch (e: ChiefError) {
                setNotice(e.message)
            } finally {
                catchingUp = null
            }
        }
    }

    // -- spaces archived from Manage ---------------------------------------------------------------

    private var archivedHere: Set<String> by mutableStateOf(emptySet())

    private fun spaceKey(row: ai.selrira.chief.client.places.ManagedSpace): String = "space:${row.archiveSpaceId ?: row.id}"

    /** Whether a managed space is on its way into the archive. */
    fun isArchiving(row: ai.selrira.chief.client.places.ManagedSpace): Boolean = layoutQueue.heldArchive(spaceKey(row)) == true

    /** Whether the person archived this space from this device recently. */
    fun isRecentArchive(row: ai.selrira.chief.client.places.ManagedSpace): Boolean = spaceKey(row) in archivedHere

    fun archive(row: ai.selrira.chief.client.places.ManagedSpace) {
        val key = spaceKey(row)
        archivedHere = archivedHere + key
        layoutQueue.act(SidebarIntent.Archive(SidebarArchive(key, row.name)))
    }

    fun restore(row: ai.selrira.chief.client.places.ManagedSpace) {
        val key = spaceKey(row)
        archivedHere = archivedHere - key
        layoutQueue.act(SidebarIntent.Restore(SidebarArchive(key, row.name), row.archiveVersion))
    }

    // -- the New screens ---------------------------------------------------------------------------

    /** The people the person can message; null until read. */
    var contacts: List<Contact>? by mutableStateOf(null)
        private set

    /** The person's agents for the Message someone screen; null until read. */
    var agentChoices: List<AgentSummary>? by mutableStateOf(null)
        private set

    suspend fun loadContacts() {
        val api = api ?: return
        try {
            contacts = api.chat.contacts().contacts
        } catch (e: ChiefError) {
            setNotice(e.message)
        }
    }

    suspend fun loadAgentChoices() {
        val api = api ?: return
        try {
            agentChoices = api.agentsPlace.list().agents.sortedWith(AgentHandleComparator())
        } catch (e: ChiefError) {
            setNotice(e.message)
        }
    }
}

/** Where a row is listed, for the label it carries there. */
sealed class AssociationScope {
    data class Section(val key: DirectorySectionKey) : AssociationScope()
}

/** The parts of the app the chat can hand over to. */
enum class ChatSurface { Agents }
