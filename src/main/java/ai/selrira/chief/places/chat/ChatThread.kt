package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.ChatAgentGroup
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ChatAttachment
import ai.selrira.chief.client.places.ChatBringable
import ai.selrira.chief.client.places.ChatChiefMention
import ai.selrira.chief.client.places.ChatContextChip
import ai.selrira.chief.client.places.ChatMention
import ai.selrira.chief.client.places.ChatParticipant
import ai.selrira.chief.client.places.ChatRecipient
import ai.selrira.chief.client.places.ChatStoredFile
import ai.selrira.chief.client.places.ChatVoiceMemo
import ai.selrira.chief.client.places.ConversationKind
import ai.selrira.chief.client.places.ConversationOpenAccess
import ai.selrira.chief.client.places.ConversationRow
import ai.selrira.chief.client.places.ConversationSync
import ai.selrira.chief.client.places.ConversationWork
import ai.selrira.chief.client.places.DraftDestination
import ai.selrira.chief.client.places.ThreadCommunication
import ai.selrira.chief.client.places.ThreadDirectedReceipt
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.client.places.ThreadPage
import ai.selrira.chief.client.places.ThreadStopReceipt
import ai.selrira.chief.client.places.ThreadTurn
import ai.selrira.chief.client.places.ThreadWorking
import ai.selrira.chief.client.places.WaitingQuestion
import ai.selrira.chief.client.places.agentGroup
import ai.selrira.chief.client.places.askOwner
import ai.selrira.chief.client.places.changeAgent
import ai.selrira.chief.client.places.chooseRequestTask
import ai.selrira.chief.client.places.conversationHistory
import ai.selrira.chief.client.places.conversationMedia
import ai.selrira.chief.client.places.dismissQuestion
import ai.selrira.chief.client.places.downloadFile
import ai.selrira.chief.client.places.exactSession
import ai.selrira.chief.client.places.questions
import ai.selrira.chief.client.places.retryRequest
import ai.selrira.chief.client.places.roster
import ai.selrira.chief.client.places.stopAllRequests
import ai.selrira.chief.client.places.stopRequest
import ai.selrira.chief.client.places.suggestDestination
import ai.selrira.chief.client.places.turnActivity
import ai.selrira.chief.contract.pre
import ai.selrira.chief.shell.Place
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.time.Instant
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One open conversation: its window of messages and how it was read, the sends in flight, the work
 * it carries and everything the thread screen asks of it. [ChatModel] creates it and holds the open
 * one; every call goes through the model's connection.
 */
class ChatThread internal constructor(
    private val owner: ChatModel,
    val id: String,
    val shared: Boolean,
    val boundSpace: String? = null,
    val discussion: String = "main",
) {
    /** How the first read of the window stands. */
    sealed class LoadState {
        object Idle : LoadState()
        object Loading : LoadState()
        object Ready : LoadState()
        class Failed(val message: String) : LoadState()
    }

    /** Whether live updates reach the thread. */
    sealed class LiveState {
        object Live : LiveState()
        class Reconnecting(val since: Instant) : LiveState()
    }

    /** A draft found again: on this device or on the server. */
    data class RecoveredDraft(
        val key: String,
        val text: String,
        val complete: Boolean,
        val superseded: Boolean,
        val savedAt: Instant?,
    ) {
        val length: Int get() = text.length
    }

    /** A draft put away from the review, kept until its undo runs out. */
    data class DiscardedDraft(val id: String, val draft: RecoveredDraft)

    /** An edit of one of my sent messages. */
    data class SentEdit(
        val message: ThreadMessage,
        val text: String,
        val saving: Boolean = false,
        val error: String? = null,
    )

    /** A reply sent in a thread from the room: its send key, the root, and when it was accepted. */
    data class SentInThread(val key: String, val root: String, val acceptedAt: Instant? = null)

    // -- the window ------------------------------------------------------------------------------

    var page: ThreadPage? by mutableStateOf(null)
        private set
    /** The window the last read of the conversation brought (an opening, a jump), not a catch-up's. */
    var loaded: ThreadPage? by mutableStateOf(null)
        private set
    var loadState: LoadState by mutableStateOf(LoadState.Idle)
    var loadWatchdogFired: Boolean by mutableStateOf(false)
    var live: LiveState by mutableStateOf(LiveState.Live)
        private set
    var loadingEarlier: Boolean by mutableStateOf(false)
        private set
    var earlierReadError: String? by mutableStateOf(null)
        private set
    var historyReadError: String? by mutableStateOf(null)
        private set
    var historyReadTransient: Boolean by mutableStateOf(false)
        private set
    var historyOffline: Boolean by mutableStateOf(false)
        private set
    var showingSavedCopy: Boolean by mutableStateOf(false)
        private set
    var receiptReadError: String? by mutableStateOf(null)
        private set
    var pendingReadFailure: String? by mutableStateOf(null)
        private set
    var saveFailure: String? by mutableStateOf(null)
        internal set
    var draftSyncError: String? by mutableStateOf(null)
        internal set
    /** Whether the window stops short of the newest messages. */
    var newerBeyond: Boolean by mutableStateOf(false)
        private set
    /** A message a push handed over before the window holds it; it leads until the read lands. */
    var pushed: ThreadMessage? by mutableStateOf(null)
    /** A thread refreshed from the pane, whose failure the top shows until dismissed. */
    var refreshedThread: String? by mutableStateOf(null)
    @set:JvmName("assignNotice")
    var notice: String? by mutableStateOf(null)
    var questions: List<WaitingQuestion> by mutableStateOf(emptyList())
        private set
    var directedReceipts: Map<String, ThreadDirectedReceipt> by mutableStateOf(emptyMap())
        private set
    /** Whether the conversation is shown on screen right now. */
    @set:JvmName("assignVisible")
    var visible: Boolean by mutableStateOf(false)
        private set
    val reading = ChatReading()
    internal val replies = ChatOpenReplies()
    internal val content = ChatThreadContent()

    /** The window's entries, as the read marks count them. */
    val events: List<ThreadMessage> get() = page?.messages.orEmpty()
    val messages: List<ThreadMessage> get() = page?.messages.orEmpty()

    // -- who is here -----------------------------------------------------------------------------

    var participants: List<ChatParticipant> by mutableStateOf(emptyList())
        private set
    var bring: List<ChatBringable> by mutableStateOf(emptyList())
        private set
    var participantsError: String? by mutableStateOf(null)
        private set
    var changingAgent: Boolean by mutableStateOf(false)
        private set
    var namedSessions: Map<String, ai.selrira.chief.client.places.SessionDirectorySession> by mutableStateOf(emptyMap())
        private set
    val namedSessionSpace: String? get() = boundSpace
    var stoppingSessions: Set<String> by mutableStateOf(emptySet())
        private set
    var sessionStopNotes: Map<String, String> by mutableStateOf(emptyMap())
        private set

    // -- what the screen opens -------------------------------------------------------------------

    var finding: Boolean by mutableStateOf(false)
    var findIncarnation: Long by mutableStateOf(0L)
        private set
    var attentionOpen: Boolean by mutableStateOf(false)
    var requestOpen: Boolean by mutableStateOf(false)
    var reviewingRecoveries: Boolean by mutableStateOf(false)
    var choosingChiefFor: String? by mutableStateOf(null)
    var coveredByPrivateWork: Boolean by mutableStateOf(false)
    var privateWork: ConversationWork? by mutableStateOf(null)
        private set
    var peopleShown: Boolean by mutableStateOf(false)
        private set
    var threadTitleFocus: Long by mutableStateOf(0L)
        private set
    var focusRoot: ChatRootFocus? by mutableStateOf(null)
        private set
    var rootFocusTaken: Long by mutableStateOf(0L)
    var beside: Boolean by mutableStateOf(false)
        private set

    // -- replies ---------------------------------------------------------------------------------

    /** The root whose thread is open beside or over the chat. */
    var openThread: String? by mutableStateOf(null)
        private set
    var threadComposer: Composer? by mutableStateOf(null)
        private set
    var sentInThread: SentInThread? by mutableStateOf(null)
        private set
    var repliedNow: Map<String, Pair<Int, Int>> by mutableStateOf(emptyMap())
        private set
    var unseenReplies: Map<String, Int> by mutableStateOf(emptyMap())
        private set
    /** Whether a discussion's roots open their replies as threads. */
    val opensThreads: Boolean get() = boundSpace != null && discussion == "main"

    // -- sends and edits -------------------------------------------------------------------------

    var outgoing: List<ChatOutgoing> by mutableStateOf(emptyList())
        private set
    var checking: Set<String> by mutableStateOf(emptySet())
        private set
    var sentEdit: SentEdit? by mutableStateOf(null)
        private set
    var sentEditShowing: Boolean by mutableStateOf(false)
        private set
    var sendDestinationProblem: String? by mutableStateOf(null)
        private set
    var canRetrySendDestination: Boolean by mutableStateOf(false)
        private set
    var reacting = mutableStateMapOf<String, String?>()
        private set
    val composer: Composer = Composer(null)

    // -- work and requests ------------------------------------------------------------------------

    var stoppingWork: Set<String> by mutableStateOf(emptySet())
        private set
    var retryingWork: Set<Long> by mutableStateOf(emptySet())
        private set
    var retryingRequests: Set<String> by mutableStateOf(emptySet())
        private set
    var stoppingRequest: Boolean by mutableStateOf(false)
        private set
    var workNotes: Map<String, String> by mutableStateOf(emptyMap())
        private set
    var askOwnerNotes: Map<String, String> by mutableStateOf(emptyMap())
        private set
    private var dismissedPins: Set<String> by mutableStateOf(emptySet())

    // -- files -----------------------------------------------------------------------------------

    /** Preview frames of files, by attachment id. */
    val filePreviews = mutableStateMapOf<String, ImageBitmap>()
    /** Text previews of files, by attachment id. */
    val fileTexts = mutableStateMapOf<String, TextPreview>()

    /** The bytes of a file a message carries, checked against its reference. */
    suspend fun downloadFile(file: JsonElement): ByteArray {
        val api = owner.api ?: throw ChiefError.wentWrong()
        val account = originalAccount ?: owner.connectedAccount ?: throw ChiefError.wentWrong()
        return api.chat.downloadFile(id, file, account)
    }

    /** The bytes of media a saved message held when it was read. */
    suspend fun historicalMedia(media: ai.selrira.chief.client.places.ConversationMedia): ByteArray {
        val api = owner.api ?: throw ChiefError.wentWrong()
        val account = originalAccount ?: owner.connectedAccount ?: throw ChiefError.wentWrong()
        return api.chat.conversationMedia(id, account, media, discussion.takeIf { it != "main" }, access())
    }

    /** Throws when previews may no longer show here: the thread closed or the account changed. */
    fun checkFilePreviewAccess() {
        if (closed || owner.api == null || (originalAccount != null && owner.connectedAccount != originalAccount)) {
            throw ChiefError(ChiefError.Code.UNAUTHORIZED, "This conversation is no longer open on this account.")
        }
    }

    // -- drafts ----------------------------------------------------------------------------------

    var recoveries: List<RecoveredDraft> by mutableStateOf(emptyList())
        private set
    var discarded: List<DiscardedDraft> by mutableStateOf(emptyList())
        private set
    val recoveryCount: Int get() = recoveries.size
    val discardedCount: Int get() = discarded.size
    var hasLegacyRecovery: Boolean by mutableStateOf(false)
        private set

    // -- bookkeeping the thread's own helpers read (ChatThreadSchedule*, ChatThreadSync…) --------

    internal var readerGeneration = 0L
    internal var historyPresentationEpoch = 0L
    internal var mountedHistory: ChatSavedHistory.RangeKey? = null
    internal var factsRetryJob: Job? = null
    internal var draftRetryJob: Job? = null
    internal var originalAccount: String? = null
    internal val loadGone: Boolean get() = closed || owner.thread !== this
    internal val following: Boolean get() = owner.thread === this
    private var liveJob: Job? = null
    private var closed = false

    /** The key the composer's draft is saved under on this device; null until signed in. */
    val draftKey: String?
        get() {
            val account = owner.connectedAccount ?: return null
            val origin = owner.api?.server?.origin ?: return null
            val custody = ChatStoredFile.digest("$origin\n${account.lowercase()}".toByteArray(Charsets.UTF_8))
            return "chief.chat.sync.$custody.${id.lowercase()}.$discussion"
        }

    /** Whether [owner] still holds this thread on the connection it was read on. */
    internal fun connected(owner: ChatModel): Boolean = !closed && owner.api != null && !owner.paused

    // -- reading the window ----------------------------------------------------------------------

    private fun access(): ConversationOpenAccess =
        if (owner.row(id)?.ended == true) ConversationOpenAccess.RETAINED else ConversationOpenAccess.LIVE

    /** Reads the window, around [messageId] when one is given, and starts following it. */
    suspend fun load(messageId: String? = null) {
        val api = owner.api ?: return
        val account = owner.connectedAccount ?: return
        originalAccount = account
        readerGeneration += 1
        if (page == null) loadState = LoadState.Loading
        try {
            val asking = windowAsked
            val read = conversationHistory(
                api.chat, id, account, discussion, access(),
                around = messageId?.takeIf { ChatApi.isUuid(it) },
            )
            val opened = read.opened ?: throw ChiefError.unreadable("conversation open")
            // A newer window asked for meanwhile (a send's catch-up) is not undone by this older answer.
            if (asking == windowAsked) {
                show(opened.page)
                loaded = opened.page
                newerBeyond = opened.after != null
                opened.waitingQuestions?.let { questions = it }
            }
            loadState = LoadState.Ready
            historyReadError = null
            historyReadTransient = false
            historyOffline = false
            live = LiveState.Live
            if (messageId != null) reading.review("m-${messageId.lowercase()}")
        } catch (e: ChiefError) {
            historyReadError = e.message
            historyReadTransient = e.isTransient
            historyOffline = e.code == ChiefError.Code.OFFLINE
            if (historyOffline && page == null) {
                // Offline with nothing shown: after a moment the thread says so.
                val key = ChatSavedHistory.RangeKey(id, discussion, access())
                mountedHistory = key
                historyPresentationEpoch += 1
                val epoch = historyPresentationEpoch
                owner.scope.launch { showHistoryUnavailable(key, epoch) }
            } else if (page == null) {
                loadState = LoadState.Failed(e.message)
            }
            // A transient failure is read again shortly, while the same reader waits.
            if (e.isTransient) owner.scope.launch { retryHistory(5_000, owner, readerGeneration) }
        }
        follow()
        readFacts()
    }

    /** The window arrived: it replaces what was shown and settles the sends it now holds. */
    private fun show(next: ThreadPage) {
        val before = page?.messages?.size ?: 0
        page = next
        pushed = null
        outgoing = outgoing.filterNot { sent ->
            sent.state is ChatOutgoing.State.Sent && next.messages.any {
                it.clientKey != null && (it.clientKey == sent.key || it.clientKey == sent.canonicalKey)
            }
        }
        privateWork = next.work.firstOrNull { it.ownerId == owner.me && it.live && it.id !in dismissedPins }
            ?.takeIf { !shared }
        if (before > 0 && next.messages.size > before) reading.contentArrived(next.messages.size - before)
    }

    /** How many times the newest window was asked for: only the latest asking's answer is shown. */
    private var windowAsked = 0L

    /** Reads the newest window again. */
    suspend fun catchUp() {
        val api = owner.api ?: return
        val account = owner.connectedAccount ?: return
        val asking = ++windowAsked
        // Read in the chat's own scope: a sheet that asked and closes meanwhile would cancel the newest asking with it,
        // and the answers of the askings before it are dropped for it, so the window shown would stay old.
        owner.scope.launch {
            try {
                val read = conversationHistory(api.chat, id, account, discussion, access())
                // A later asking is on its way with a newer window; this older answer would undo it.
                if (asking != windowAsked) return@launch
                read.opened?.let { opened ->
                    show(opened.page)
                    newerBeyond = opened.after != null
                    opened.waitingQuestions?.let { questions = it }
                }
                historyReadError = null
                historyReadTransient = false
                historyOffline = false
                live = LiveState.Live
            } catch (e: ChiefError) {
                historyReadError = e.message
                historyReadTransient = e.isTransient
                historyOffline = e.code == ChiefError.Code.OFFLINE
                if (e.isTransient) live = LiveState.Reconnecting(Instant.now())
            }
        }.join()
    }

    /** Reads again; for a thread's root, its replies too. */
    suspend fun refresh(root: String? = null) {
        catchUp()
        if (root != null) readReplies(root)
    }

    /** Tries the first read again after it failed. */
    fun retryLoad() {
        loadState = LoadState.Loading
        loadWatchdogFired = false
        owner.scope.launch { load() }
    }

    /** Reads the saved sends again after they could not be read. */
    fun reloadPending() {
        pendingReadFailure = null
        owner.scope.launch { catchUp() }
    }

    /** Reads the page before the one shown and puts it in front. */
    suspend fun loadEarlier(from: String? = null) {
        val api = owner.api ?: return
        val account = owner.connectedAccount ?: return
        val current = page ?: return
        val before = current.before ?: return
        if (loadingEarlier) return
        loadingEarlier = true
        earlierReadError = null
        try {
            val read = conversationHistory(api.chat, id, account, discussion, access(), page = before)
            val earlier = read.opened?.page ?: throw ChiefError.unreadable("earlier messages")
            val known = current.messages.map { it.id }.toSet()
            page = current.copy(
                messages = earlier.messages.filter { it.id !in known } + current.messages,
                turns = (earlier.turns + current.turns).distinctBy { it.id },
                before = earlier.before,
            )
            from?.let { reading.review("m-${it.lowercase()}") }
        } catch (e: ChiefError) {
            earlierReadError = e.message
        } finally {
            loadingEarlier = false
        }
    }

    /** Reads what came after the window, from [from] on. */
    suspend fun loadLater(from: String) {
        load(from)
    }

    /** Shows the earlier part of the window that the reading position hid. */
    fun showEarlier() = reading.showEarlier()

    fun jumpToLatest() {
        reading.jumpToLatest()
        if (newerBeyond) owner.scope.launch { load() }
    }

    /** Moves to the human message before or after [from]. */
    suspend fun jumpHuman(from: String, earlier: Boolean) {
        val list = messages
        val at = list.indexOfFirst { it.id.equals(from, ignoreCase = true) }
        val range = if (earlier) (at - 1 downTo 0) else (at + 1 until list.size)
        val target = range.map { list[it] }.firstOrNull { it.role != ThreadMessage.Role.ASSISTANT && it.agent == null }
        if (target != null) reading.review("m-${target.id.lowercase()}")
        else if (earlier) loadEarlier(from)
        else loadLater(from)
    }

    /** Brings message [id] into the window and onto the screen. */
    suspend fun reveal(id: String) {
        if (messages.none { it.id.equals(id, ignoreCase = true) }) load(id)
        reading.review("m-${id.lowercase()}")
    }

    /** The facts beside the messages changed: questions, receipts, who is here. */
    internal suspend fun refreshLiveFacts() = readFacts()

    fun factsChanged() {
        owner.scope.launch { readFacts() }
    }

    private suspend fun readFacts() {
        val api = owner.api ?: return
        try {
            if (ChatApi.isId(id)) questions = api.chat.questions(id)
        } catch (_: ChiefError) {
            // The window's own questions stay.
        }
        if (!shared && ChatApi.isUuid(id)) {
            try {
                directedReceipts = api.chat.directedReceipts(id)
                receiptReadError = null
            } catch (e: ChiefError) {
                receiptReadError = e.message
                // Receipts are asked again later, unless the reader moved on.
                if (e.isTransient && factsRetryJob?.isActive != true) {
                    factsRetryJob = owner.scope.launch { retryFacts(10_000, owner, readerGeneration, historyPresentationEpoch) }
                }
            }
        }
    }

    /** Follows the change feed while this thread is the open one. */
    private fun follow() {
        if (liveJob?.isActive == true) return
        liveJob = owner.scope.launch {
            owner.changes.collect { news ->
                if (owner.thread !== this@ChatThread || closed || !visible) return@collect
                if (news.work() || news !is FeedNews.Facts || id in news.ids) catchUp()
            }
        }
    }

    /** The thread is no longer shown: stop following it. */
    fun close() {
        closed = true
        liveJob?.cancel()
        liveJob = null
    }

    /** The reader when the thread was hidden: shown again without a new read, it catches up what came meanwhile. */
    private var hiddenReader = -1L

    fun setVisible(shown: Boolean) {
        visible = shown
        owner.shown(id, shown)
        if (!shown) hiddenReader = readerGeneration
        else if (hiddenReader == readerGeneration && page != null) owner.scope.launch { catchUp() }
    }

    fun setNotice(words: String?) {
        notice = words
    }

    /** The messages on screen; delivered and read receipts go back for others' messages. */
    fun noteVisibleMessages(ids: Set<String>) {
        val api = owner.api ?: return
        val account = owner.connectedAccount ?: return
        if (ids.isEmpty()) return
        val others = messages.filter { it.id in ids && it.authorId != owner.me?.lowercase() && ChatApi.isUuid(it.id) }
            .map { it.id }.take(500)
        if (others.isEmpty()) return
        owner.scope.launch {
            try {
                api.conversationSync(account).receipt(id, others, read = true, visible = true)
            } catch (_: ChiefError) {
                // Receipts go again with the next view.
            }
        }
    }

    /** Keeps where the reader stopped, for [root] or the main window. */
    fun saveReading(reading: ChatReading, root: String?, anchor: ChatReading.Anchor?) {
        anchor?.let { reading.save(it) }
    }

    /** Marks the conversation unread. */
    suspend fun markUnread() {
        val api = owner.api ?: return
        try {
            api.chat.setMarkedUnread(id, true)
        } catch (e: ChiefError) {
            notice = e.message
        }
    }

    /** How long the spoken reply being read aloud is, for the read-aloud follower. */
    fun spokenLength(): Int = messages.lastOrNull { it.role != ThreadMessage.Role.PERSON }?.text?.length ?: 0

    // -- people ----------------------------------------------------------------------------------

    suspend fun readParticipants() {
        val api = owner.api ?: return
        if (!ChatApi.isId(id)) return
        try {
            val roster = api.chat.roster(id)
            participants = roster.participants
            bring = roster.bring
            participantsError = null
        } catch (e: ChiefError) {
            participantsError = "People here couldn't be read. ${e.message}".trim()
        }
    }

    /** Adds [agent], or removes it when [replacing] says it is already here. */
    suspend fun changeAgent(agent: String, replacing: Boolean = false) {
        val api = owner.api ?: return
        val here = participants.any { p -> p.agents.any { it.agentId == agent } }
        changingAgent = true
        try {
            api.chat.changeAgent(id, agent, add = !here || replacing)
            readParticipants()
        } catch (e: ChiefError) {
            participantsError = e.message
        } finally {
            changingAgent = false
        }
    }

    /** Brings an agent that is worth bringing into the conversation. */
    suspend fun bring(target: ChatBringable) = changeAgent(target.agent)

    fun peopleOpened() {
        peopleShown = true
        owner.scope.launch { readParticipants() }
    }

    fun peopleClosed() {
        peopleShown = false
    }

    /** Looks up the native sessions a message names, in [space]. */
    suspend fun lookUpSessions(names: List<String>, space: String) {
        val api = owner.api ?: return
        for (name in names.filter { it !in namedSessions }) {
            try {
                val session = api.exactSession(name) ?: continue
                namedSessions = namedSessions + (name to session)
            } catch (_: ChiefError) {
                // An unknown session shows without a stop control.
            }
        }
    }

    /** Stops what a named session was asked in [messageId], on behalf of [ownerId] when not mine. */
    suspend fun stopSessionAsk(messageId: String, ownerId: String?) {
        val api = owner.api ?: return
        stoppingSessions = stoppingSessions + messageId
        try {
            val answer = api.chat.stopRequest(placeConversation(), boundSpace, messageId, ownerId?.takeIf { ChatApi.isUuid(it) && it != owner.me })
            sessionStopNotes = sessionStopNotes + (messageId to if (answer.delegated) "Asked its owner to stop." else if (answer.stopped) "Stopped." else "Nothing was running.")
        } catch (e: ChiefError) {
            sessionStopNotes = sessionStopNotes + (messageId to e.message)
        } finally {
            stoppingSessions = stoppingSessions - messageId
        }
    }

    /** Recipients a private chat can write to, for [query]. */
    suspend fun lookupRecipients(query: String): List<ChatRecipient> {
        val api = owner.api ?: return emptyList()
        return api.chat.recipients(query.takeIf { it.isNotBlank() }).sessions
    }

    // -- messages --------------------------------------------------------------------------------

    /** Sets or clears my reaction [emoji] on [message]. */
    fun react(message: ThreadMessage, emoji: String) {
        val api = owner.api ?: return
        val me = owner.me ?: return
        val account = owner.connectedAccount ?: return
        if (message.id in reacting) return
        val selected = message.reactions.any { it.emoji == emoji && it.userId == me.lowercase() && it.agentId == null }
        reacting[message.id] = emoji
        owner.scope.launch { reactTo(api, message, selected, emoji, me, account, owner) }
    }

    /** Asks the agent that answered [message] for more: the composer writes to it, replying. */
    fun requestReply(message: ThreadMessage) {
        message.evidence.agentSlug?.let { slug -> composer.chooseRecipient(ChatRecipient("@$slug", "@$slug")) }
        composer.reply(message)
    }

    /** Whether a reply can go to [message]. */
    fun canReply(message: ThreadMessage): Boolean = ChatApi.isUuid(message.id) && !owner.paused

    /** Whether a reply can go to [card]. */
    fun canReply(card: Card): Boolean = !owner.paused

    /** The discussion root [message] belongs to; null outside a space's main discussion. */
    fun rootOf(message: ThreadMessage): String? =
        if (boundSpace == null) null else (message.threadRoot ?: message.id).lowercase()

    /** The thread root an outgoing reply goes under; null for a top-level send. */
    fun replyRootOf(outgoing: ChatOutgoing): String? =
        outgoing.replyTo?.takeIf { boundSpace != null && it != discussion }?.lowercase()

    /** Words that name the message [id], for a reply's quote. */
    fun replyWords(id: String): String? =
        messages.firstOrNull { it.id.equals(id, ignoreCase = true) }?.text?.lineSequence()?.firstOrNull()?.take(140)

    /** Puts a reply to [message] into the composer, with [text] quoted when given. */
    fun replyTo(message: ThreadMessage, text: String) = composer.reply(message, text.takeIf { it.isNotEmpty() })

    /** Replies under a discussion root in the room's composer. */
    fun replyUnder(root: String, text: String) {
        composer.replyUnder(root, text.takeIf { it.isNotEmpty() })
    }

    /** Replies in the thread pane opened beside the room. */
    fun replyBeside(root: String, text: String) {
        openThread(root, start = true)
        threadComposer?.let { tc -> if (text.isNotEmpty()) tc.insertReplyQuote(text) else tc.requestFocus() }
    }

    fun cancelReplyUnder() = composer.cancelReply()

    /** Opens the thread the room's composer replies under. */
    fun openReplyingThread() {
        composer.replyingUnder?.let { openThread(it, start = true) }
    }

    /**
     * The page outside the app where [messageId]'s recipients are corrected. No answer of the
     * server names one, so correction stays in the app.
     */
    fun recipientUrl(messageId: String): String? = null

    /** Opens the choice of whom Chief routed [message] to. */
    fun beginChiefCorrection(message: ThreadMessage) {
        choosingChiefFor = message.id
    }

    /** One page of the people Chief can route [messageId] to. */
    suspend fun recipientPage(messageId: String, cursor: String?): ConversationSync.RecipientPage {
        val api = owner.api ?: throw ChiefError.wentWrong()
        val account = owner.connectedAccount ?: throw ChiefError.wentWrong()
        return api.conversationSync(account).recipientPage(id, messageId, discussion.takeIf { it != "main" }, cursor)
    }

    /** Routes [messageId] to [recipients] instead. */
    suspend fun setRecipients(messageId: String, page: ConversationSync.RecipientPage, recipients: Set<String>) {
        val api = owner.api ?: throw ChiefError.wentWrong()
        val account = owner.connectedAccount ?: throw ChiefError.wentWrong()
        api.conversationSync(account).setRecipients(id, messageId, discussion.takeIf { it != "main" }, page, recipients)
        choosingChiefFor = null
        catchUp()
    }

    /** Stops the replies routed from a saved inbox message. */
    suspend fun stopReplyRouting(communication: ThreadCommunication) {
        val api = owner.api ?: return
        val subject = communication.originMessageId ?: return
        try {
            api.chat.stopReplyRouting(subject, "app-stop-routing:$subject".take(200))
            catchUp()
        } catch (e: ChiefError) {
            notice = e.message
        }
    }

    /** The exact session a private reply came from. */
    suspend fun privateReplyIdentity(messageId: String): List<Pair<String, String>> =
        owner.api?.chat?.privateReplyIdentity(messageId) ?: emptyList()

    /** Copies the whole conversation's words as shown. */
    suspend fun copyFull() {
        val words = messages.joinToString("\n\n") { it.text }
        ChatClipboard.copy(owner.draftEngine.context, words)
    }

    /** Withdraws one of my messages. */
    fun withdraw(message: ThreadMessage) {
        val api = owner.api ?: return
        val account = owner.connectedAccount ?: return
        val revision = message.revision ?: return
        owner.scope.launch {
            try {
                api.conversationSync(account).call(id, "withdraw", ChiefJson.objectOf("expected_revision" to revision), mapOf("messageId" to message.id))
                catchUp()
            } catch (e: ChiefError) {
                notice = e.message
            }
        }
    }

    /** Answers the question [question] asks: its message opens and the composer answers it. */
    fun answer(question: WaitingQuestion) {
        val root = question.messageId
        if (boundSpace != null && ChatApi.isUuid(root)) openThread(root, start = true, quotedId = null, waiting = question)
        composer.answering = question
        composer.requestFocus()
    }

    /** Puts [question] away. */
    fun dismiss(question: WaitingQuestion) {
        val api = owner.api ?: return
        questions = questions - question
        owner.scope.launch {
            try {
                api.chat.dismissQuestion(question)
            } catch (e: ChiefError) {
                questions = questions + question
                notice = e.message
            }
        }
    }

    // -- the sent-message editor ---------------------------------------------------------------

    fun beginSentEdit(message: ThreadMessage) {
        sentEdit = SentEdit(message, message.text)
        sentEditShowing = true
    }

    fun showSentEdit(shown: Boolean) {
        if (!shown && sentEdit?.saving != true && sentEdit?.text == sentEdit?.message?.text) sentEdit = null
        sentEditShowing = shown && sentEdit != null
    }

    fun changeSentEdit(text: String) {
        sentEdit = sentEdit?.copy(text = text, error = null)
    }

    /** Shows the whole sent message in the editor, not a shortened copy. */
    fun revealFullSentMessage() {
        val edit = sentEdit ?: return
        val full = messages.firstOrNull { it.id == edit.message.id }?.text ?: return
        if (edit.text == edit.message.text) sentEdit = edit.copy(text = full)
    }

    suspend fun saveSentEdit() {
        val edit = sentEdit ?: return
        val api = owner.api ?: return
        val account = owner.connectedAccount ?: return
        val revision = edit.message.revision ?: run {
            sentEdit = edit.copy(error = "This message can't be edited.")
            return
        }
        sentEdit = edit.copy(saving = true, error = null)
        try {
            api.conversationSync(account).edit(id, edit.message.id, revision, edit.text)
            sentEdit = null
            sentEditShowing = false
            catchUp()
        } catch (e: ChiefError) {
            sentEdit = edit.copy(saving = false, error = e.message)
        }
    }

    // -- replies in threads --------------------------------------------------------------------

    /** Opens [root]'s replies; [start] puts the composer there, [quotedId] marks a reply. */
    fun openThread(
        root: String,
        start: Boolean = false,
        quotedId: String? = null,
        waiting: WaitingQuestion? = null,
    ) {
        if (!ChatApi.isUuid(root)) return
        val key = root.lowercase()
        replies.open(key, quotedId?.takeIf { ChatApi.isUuid(it) }, waiting, unseenReplies[key] ?: 0)
        if (openThread != key) threadComposer = Composer(key)
        openThread = key
        unseenReplies = unseenReplies - key
        threadTitleFocus = System.nanoTime()
        if (start) threadComposer?.requestFocus()
        owner.scope.launch { readReplies(key) }
    }

    /** Folds the open thread; [byKey] puts focus back on its root row. */
    fun closeThread(byKey: Boolean = false) {
        val root = openThread ?: return
        replies.fold(root)
        openThread = null
        threadComposer = null
        focusRoot = ChatRootFocus(root, (focusRoot?.count ?: 0L) + 1, byKey)
    }

    fun markBeside(beside: Boolean) {
        this.beside = beside
    }

    /** Reads the replies under [root]. */
    suspend fun readReplies(root: String) {
        val api = owner.api ?: return
        val account = owner.connectedAccount ?: return
        if (!owner.historyNetworkAvailable) {
            replies.offline(root)
            return
        }
        try {
            val read = conversationHistory(api.chat, id, account, discussion, access(), around = root, thread = root)
            read.opened?.page?.let { replies.read(root, it) }
        } catch (e: ChiefError) {
            if (e.code == ChiefError.Code.OFFLINE) replies.offline(root) else replies.failed(root, e.message)
        }
    }

    /** The replies shown are read. */
    fun markRepliesRead(ids: List<String>) {
        val root = openThread ?: return
        unseenReplies = unseenReplies - root
        noteVisibleMessages(ids.toSet())
    }

    fun clearSentInThread(sent: SentInThread) {
        if (sentInThread == sent) sentInThread = null
    }

    // -- sends ---------------------------------------------------------------------------------

    /** Sends [item] now, and keeps it in [outgoing] until the window holds it. */
    internal fun enqueue(key: String) {
        val item = outgoing.firstOrNull { it.key == key } ?: return
        owner.scope.launch { deliver(item) }
    }

    private suspend fun deliver(item: ChatOutgoing) {
        val api = owner.api ?: return
        val account = owner.connectedAccount ?: return
        replace(item.key) { it.copy(attempted = true, attempts = it.attempts + 1) }
        try {
            val payload = item.frozenPayload
            if (payload != null) {
                val reply = api.conversationSync(account).send(item.historyScope?.copy ?: id, payload, null)
                accept(item.key, reply)
            } else {
                val receipt = api.chat.send(
                    conversationId = id,
                    clientMessageKey = item.key,
                    text = item.text,
                    images = item.attachments.filterIsInstance<ChatAttachment>(),
                    to = item.to?.value,
                    withInput = item.replyTo?.takeIf { ChatApi.isUuid(it) },
                    mention = item.chief,
                    targets = item.recipients.filterIsInstance<ChatRecipient>().map { it.value },
                    mentions = item.mentions.filterIsInstance<ChatMentionChoice>().map { it.mention },
                    contextChips = item.chips.filterIsInstance<ChatContextChip>(),
                    continuation = item.continuation?.value,
                    originOperationId = account,
                )
                replace(item.key) { it.copy(state = ChatOutgoing.State.Sent, sentAt = Instant.now(), canonicalKey = receipt.key) }
            }
            sentInThread?.takeIf { it.key == item.key }?.let { sentInThread = it.copy(acceptedAt = Instant.now()) }
            item.replyTo?.let { root -> replyRootOf(item)?.let { bumpReplies(it) } }
            catchUp()
            replyRootOf(item)?.let { if (replies.isOpen(it)) readReplies(it) }
        } catch (e: ChiefError) {
            replace(item.key) { it.copy(state = ChatOutgoing.State.Refused(e.message), uncertain = e.isTransient) }
        }
    }

    private fun bumpReplies(root: String) {
        val (loaded, mine) = repliedNow[root] ?: ((messages.firstOrNull { it.id.equals(root, true) }?.threadReplyCount ?: 0) to 0)
        repliedNow = repliedNow + (root to (loaded to mine + 1))
    }

    /** The server accepted the send under [key]; false when the reply is not its receipt. */
    internal fun accept(key: String, command: JsonElement): Boolean {
        val accepted = command["command"]
        val seq = accepted["message_seq"]?.toString()?.trim('"')?.toLongOrNull() ?: return false
        replace(key) {
            it.copy(
                state = ChatOutgoing.State.Sent,
                sentAt = Instant.now(),
                canonicalKey = accepted["client_message_key"].string,
                messageSeq = seq,
            )
        }
        return true
    }

    /** Settles the send under [key] as not sent, with [why]. */
    internal fun settleUnsent(key: String, why: String): Boolean {
        if (outgoing.none { it.key == key }) return false
        replace(key) { it.copy(state = ChatOutgoing.State.Refused(why), settledUnsent = true, stopRequested = false) }
        return true
    }

    /** Reconciles every send whose outcome is not known yet, one after the other. */
    internal suspend fun resumeCommands() {
        val head = outgoing.firstOrNull { it.state !is ChatOutgoing.State.Sent && !it.settledUnsent } ?: return
        resumeCommand(owner, head)
    }

    private fun replace(key: String, change: (ChatOutgoing) -> ChatOutgoing) {
        outgoing = outgoing.map { if (it.key == key) change(it) else it }
    }

    /** Tries the send under [key] again. */
    fun retry(key: String) {
        val item = outgoing.firstOrNull { it.key == key } ?: return
        checking = checking + key
        owner.scope.launch {
            try {
                if (item.uncertain && item.frozenPayload != null) {
                    resumeCommand(owner, item)
                } else {
                    replace(key) { it.copy(state = ChatOutgoing.State.Sending, uncertain = false) }
                    deliver(item)
                }
            } finally {
                checking = checking - key
            }
        }
    }

    /** Stops a send that is still pending on the server. */
    suspend fun stopSend(key: String) {
        val api = owner.api ?: return
        val account = owner.connectedAccount ?: return
        replace(key) { it.copy(stopRequested = true) }
        try {
            api.conversationSync(account).stopCommand(id, key)
            settleUnsent(key, "Sending stopped. Your original is saved here.")
        } catch (e: ChiefError) {
            replace(key) { it.copy(stopRequested = false) }
            notice = e.message
        }
    }

    fun retrySendDestination() {
        sendDestinationProblem = null
        canRetrySendDestination = false
    }

    // -- work ----------------------------------------------------------------------------------

    /** Whether [messageId]'s work shows as its own card, so the request line leaves it out. */
    fun workShown(messageId: String): Boolean =
        page?.work.orEmpty().any { it.sourceMessageId.equals(messageId, ignoreCase = true) }

    /** The answer thread of [work]: its words and the place it opens. */
    fun answerThreadOf(work: ConversationWork): Pair<String, Place>? {
        val reply = work.sharedReply ?: return null
        return "Answered in ${reply.spaceName}" to Place.SPACES
    }

    private fun note(workId: String, words: String?) {
        workNotes = if (words == null) workNotes - workId else workNotes + (workId to words)
    }

    /** Stops my [work]. */
    suspend fun stopWork(work: ConversationWork) {
        val api = owner.api ?: return
        if (work.id in stoppingWork) return
        stoppingWork = stoppingWork + work.id
        note(work.id, "Stopping…")
        try {
            api.chat.stopWork(work.id, "app-stop-work:${work.id}")
            note(work.id, "Stop requested.")
            catchUp()
        } catch (e: ChiefError) {
            note(work.id, e.message)
        } finally {
            stoppingWork = stoppingWork - work.id
        }
    }

    /** Stops the turn [turn] of this conversation. */
    suspend fun stopTurn(turn: ThreadTurn) {
        val api = owner.api ?: return
        try {
            val answer = api.chat.stop(id, turn.id, turn.operationId)
            content.stopped(turn.id, ThreadStopReceipt(answer, turn.operationId))
            catchUp()
        } catch (e: ChiefError) {
            content.note(ChatThreadContent.stopNote(turn.id), e.message)
        }
    }

    /** Asks for someone else's [work] to be stopped, through the request it came from. */
    suspend fun stopSharedWork(work: ConversationWork) = stopAsked(work)

    suspend fun stopAsked(work: ConversationWork) {
        val api = owner.api ?: return
        val message = work.sourceMessageId ?: return stopWork(work)
        stoppingWork = stoppingWork + work.id
        try {
            val answer = api.chat.stopRequest(placeConversation(), boundSpace, message, work.ownerId.takeIf { it != owner.me && ChatApi.isUuid(it) })
            note(work.id, if (answer.delegated) "Asked its owner to stop." else if (answer.stopped) "Stop requested." else "Nothing was running.")
            catchUp()
        } catch (e: ChiefError) {
            note(work.id, e.message)
        } finally {
            stoppingWork = stoppingWork - work.id
        }
    }

    /** Stops [work] from the attention list: mine directly, others' by asking. */
    suspend fun stop(work: ConversationWork) = if (work.ownerId == owner.me) stopWork(work) else stopAsked(work)

    /** Retries the cut-off turn [turnId] of [work]. */
    suspend fun retryWork(work: ConversationWork, turnId: Long) = retryWork(work.id, turnId)

    suspend fun retryWork(workId: String, turnId: Long, force: Boolean = false) {
        val api = owner.api ?: return
        if (turnId in retryingWork) return
        retryingWork = retryingWork + turnId
        try {
            val retry = api.chat.retryWork(workId, turnId, wait = !force)
            note(workId, retry.words ?: if (retry.retried) "Retrying." else "Nothing to retry.")
            catchUp()
        } catch (e: ChiefError) {
            note(workId, e.message)
        } finally {
            retryingWork = retryingWork - turnId
        }
    }

    /** Retries [work] on the computer it ran on. */
    suspend fun retryOnMachine(work: ConversationWork, turnId: Long) = retryWork(work.id, turnId, force = true)

    /** Runs [work] on the computer [elsewhere] names. */
    suspend fun runElsewhere(work: ConversationWork, elsewhere: ai.selrira.chief.client.places.WorkElsewhere) {
        val device = elsewhere.deviceId ?: return
        moveWork(work, device, elsewhere.label ?: "another computer")
    }

    /** Moves [work] to the computer [deviceId]. */
    suspend fun moveWork(work: ConversationWork, deviceId: String, label: String) {
        val api = owner.api ?: return
        stoppingWork = stoppingWork + work.id
        try {
            api.chat.moveWork(work.id, deviceId, "app-move:${work.id}:$deviceId".take(200))
            note(work.id, "Moving to $label…")
            catchUp()
        } catch (e: ChiefError) {
            note(work.id, e.message)
        } finally {
            stoppingWork = stoppingWork - work.id
        }
    }

    /** Retries sharing [work]'s report. */
    suspend fun retrySharing(work: ConversationWork) {
        val api = owner.api ?: return
        val delivery = work.delivery?.id ?: return
        try {
            api.chat.retryWorkDelivery(work.id, delivery)
            note(work.id, "Sharing again…")
            catchUp()
        } catch (e: ChiefError) {
            note(work.id, e.message)
        }
    }

    /** Takes [work]'s pin off the chat. */
    fun dismissWorkPin(work: ConversationWork) {
        dismissedPins = dismissedPins + work.id
        if (privateWork?.id == work.id) privateWork = null
    }

    /** Reads a turn's earlier activity. */
    suspend fun loadEarlierActivity(turn: ThreadTurn) {
        val api = owner.api ?: return
        val cursor = content.activityBefore(turn) ?: return
        content.loading(turn.id, true)
        try {
            content.loaded(api.chat.turnActivity(id, turn.id, cursor), turn.id)
        } catch (e: ChiefError) {
            content.note(turn.id, e.message)
        } finally {
            content.loading(turn.id, false)
        }
    }

    /** The staff delivery of this conversation changed: read it again. */
    internal suspend fun refreshStaffDelivery() = catchUp()

    // -- requests ------------------------------------------------------------------------------

    /** A request's place: the conversation, unless the thread is a space's. */
    private fun placeConversation(): String? = if (boundSpace == null) id else null

    /** Stops, or for someone else's Chief asks to stop, the request [messageId]. */
    suspend fun stopRequest(messageId: String, assignee: String? = null): Boolean {
        val api = owner.api ?: return false
        stoppingRequest = true
        return try {
            val answer = api.chat.stopRequest(placeConversation(), boundSpace, messageId, assignee)
            if (answer.delegated) notice = "Asked its owner to stop."
            catchUp()
            answer.stopped || answer.delegated
        } catch (e: ChiefError) {
            notice = e.message
            false
        } finally {
            stoppingRequest = false
        }
    }

    /** Retries the request [messageId], on the same computer when [same]. */
    suspend fun retryRequest(messageId: String, same: Boolean): Boolean {
        val api = owner.api ?: return false
        retryingRequests = retryingRequests + messageId
        return try {
            val retried = api.chat.retryRequest(placeConversation(), boundSpace, messageId, same)
            if (!retried) notice = "This request couldn't be retried."
            catchUp()
            retried
        } catch (e: ChiefError) {
            notice = e.message
            false
        } finally {
            retryingRequests = retryingRequests - messageId
        }
    }

    /** Clears every request waiting here. */
    suspend fun clearAllWaiting() {
        val api = owner.api ?: return
        stoppingRequest = true
        try {
            val answer = api.chat.stopAllRequests(placeConversation(), boundSpace)
            if (answer.delegated.isNotEmpty()) notice = "Asked the owners of ${answer.delegated.size} requests to stop."
            catchUp()
        } catch (e: ChiefError) {
            notice = e.message
        } finally {
            stoppingRequest = false
        }
    }

    /** Chooses the task [taskMessageId] for request [messageId]; null asks for a fresh answer. */
    suspend fun chooseRequestTask(messageId: String, taskMessageId: String?) {
        val api = owner.api ?: return
        try {
            if (!api.chat.chooseRequestTask(placeConversation(), boundSpace, messageId, taskMessageId)) {
                notice = "That choice couldn't be made."
            }
            catchUp()
        } catch (e: ChiefError) {
            notice = e.message
        }
    }

    /** Answers a request with [approve]; the same call the request sheet and links use. */
    suspend fun controlRequest(messageId: String, approve: Boolean, answerAs: String? = null, alsoAnswerOthers: Boolean = false) {
        if (approve) retryRequest(messageId, same = answerAs == null && !alsoAnswerOthers) else stopRequest(messageId)
    }

    /** Leaves the request in the composer's footer: stops following it. */
    suspend fun closeComposerRequest(working: ThreadWorking) {
        working.messageId?.let { stopRequest(it) }
    }

    /** Asks [ownerId] whether their Chief may act on [messageId]. */
    suspend fun askOwner(messageId: String, ask: ai.selrira.chief.client.places.MessageAskOwner) {
        val api = owner.api ?: return
        // The ask runs on in the conversation's scope: the row of its button may leave the screen first.
        owner.scope.launch {
            try {
                val asked = api.chat.askOwner(placeConversation(), boundSpace, messageId, ask.ownerId)
                askOwnerNotes = askOwnerNotes + (messageId to if (asked) "Asked ${ask.firstName}." else "${ask.firstName} couldn't be asked.")
            } catch (e: ChiefError) {
                askOwnerNotes = askOwnerNotes + (messageId to e.message)
            }
        }.join()
    }

    // -- drafts --------------------------------------------------------------------------------

    /** The draft of this conversation changed somewhere: saves and syncs it. */
    internal fun draftChanged(keys: Set<String>) {
        composer.save()
    }

    internal fun syncCurrent(owner: ChatModel, reader: Long, discussion: String, replies: Composer): Boolean =
        connected(owner) && readerGeneration == reader && discussion == this.discussion && replies === composer

    /** Finds the drafts of this conversation kept on this device and on the server. */
    suspend fun recover() {
        val found = mutableListOf<RecoveredDraft>()
        val key = draftKey
        if (key != null) {
            owner.draftStore.read(key)?.takeIf { it.text.isNotBlank() && it.text != composer.draft }?.let {
                found += RecoveredDraft("local:$key", it.text, complete = true, superseded = false, savedAt = null)
            }
        }
        val api = owner.api
        val account = owner.connectedAccount
        if (api != null && account != null && ChatApi.isId(id)) {
            try {
                val sync = api.conversationSync(account)
                val inDiscussion = discussion.takeIf { it != "main" }
                val branches = sync.branches(id, null, inDiscussion)
                branches["branches"].array.orEmpty().forEach { branch ->
                    val generation = branch["generation"].string?.takeIf { ChatApi.isUuid(it) } ?: return@forEach
                    // A branch is kept as Yjs updates; the draft engine reads its words from them.
                    val updates = sync.draft(id, generation, discussion = inDiscussion)["updates"]
                    val text = owner.draftEngine.call(ChiefJson.objectOf("op" to "open", "generation" to generation, "updates" to updates))["view"]["text"].string ?: return@forEach
                    if (text.isNotBlank() && text != composer.draft) {
                        found += RecoveredDraft(
                            "remote:$generation", text,
                            complete = branch["complete"].bool != false,
                            superseded = branch["superseded"].bool == true,
                            savedAt = branch["updated_at"].string?.let { runCatching { Instant.parse(it) }.getOrNull() },
                        )
                    }
                }
                draftSyncError = null
            } catch (e: ChiefError) {
                draftSyncError = e.message
            }
        }
        recoveries = found.distinctBy { it.text }
        if (recoveries.isEmpty()) notice = "No other drafts of this conversation were found."
        else reviewingRecoveries = true
    }

    /** Puts [draft] into the composer. */
    fun restoreDraft(draft: RecoveredDraft) {
        composer.writeDraft(draft.text)
        recoveries = recoveries - draft
        if (recoveries.isEmpty()) reviewingRecoveries = false
    }

    /** Puts [drafts] away, with an undo. */
    fun discardDrafts(drafts: List<RecoveredDraft>): List<DiscardedDraft> {
        val put = drafts.map { DiscardedDraft(UUID.randomUUID().toString(), it) }
        recoveries = recoveries - drafts.toSet()
        discarded = discarded + put
        return put
    }

    fun undoDiscard(id: String) {
        val entry = discarded.firstOrNull { it.id == id } ?: return
        discarded = discarded - entry
        recoveries = recoveries + entry.draft
    }

    /** Forgets what the review parsed from old drafts. */
    fun clearParsedSpecs() {
        reviewingRecoveries = false
        discarded = emptyList()
    }

    // -- the composer --------------------------------------------------------------------------

    /**
     * What is being written: in the room when [replyingUnderRoot] is null, or in the thread pane
     * under that root.
     */
    inner class Composer internal constructor(private val replyingUnderRoot: String?) {
        var draft: String by mutableStateOf("")
            private set
        var caretStart: Int by mutableStateOf(0)
            private set
        var caretEnd: Int by mutableStateOf(0)
            private set
        var caretRevision: Long by mutableStateOf(0L)
            private set
        var draftGeneration: Long by mutableStateOf(0L)
            private set
        /** The draft branch stored files are bound to; a new one after each send. */
        private var fileGeneration: String = UUID.randomUUID().toString()
        var suggestionRevision: Long by mutableStateOf(0L)
            private set

        var recipient: ChatRecipient? by mutableStateOf(null)
            private set
        var groupMode: Boolean by mutableStateOf(false)
            private set
        var groupRecipients: List<ChatRecipient> by mutableStateOf(emptyList())
            private set
        var mentions: List<ChatMentionChoice> by mutableStateOf(emptyList())
            private set
        /** The Chief mention, as the title it shows; null when Chief is not asked. */
        var chiefMention: String? by mutableStateOf(null)
            private set
        private var chiefDevice: String? = null
        var agentGroup: ChatAgentGroup? by mutableStateOf(null)
            private set
        var chips: List<ChatContextChip> by mutableStateOf(emptyList())
            private set
        internal var continuation: ChatContinuation? by mutableStateOf(null)
            private set

        var replyToId: String? by mutableStateOf(null)
            private set
        var replyLabel: String? by mutableStateOf(null)
            private set
        /** A reply that goes to another destination, in words. */
        var replyDestination: String? by mutableStateOf(null)
            private set
        /** The root the room's composer replies under, from a discussion's root. */
        var replyingUnder: String? by mutableStateOf(replyingUnderRoot)
            private set
        /** The question this composer answers. */
        var answering: WaitingQuestion? by mutableStateOf(null)

        internal var photos: List<ChatPhoto> by mutableStateOf(emptyList())
            private set
        var voiceMemo: ChatVoiceMemo? by mutableStateOf(null)
            private set
        @set:JvmName("assignRecordingVoice")
        var recordingVoice: Boolean by mutableStateOf(false)
            private set
        var preparingName: String? by mutableStateOf(null)
            private set
        var preparingProgress: Float? by mutableStateOf(null)
            private set
        @set:JvmName("assignFileNotice")
        var fileNotice: String? by mutableStateOf(null)
            private set

        var sendProblem: String? by mutableStateOf(null)
            private set
        var composerSendFailure: String? by mutableStateOf(null)
            private set
        var lastQueuedSendKey: String? by mutableStateOf(null)
            private set
        var focusRequest: Long by mutableStateOf(0L)
            private set
        var focusTaken: Long by mutableStateOf(0L)

        init {
            if (replyingUnderRoot == null) restore()
        }

        val composerIsEmpty: Boolean
            get() = draft.isBlank() && photos.isEmpty() && voiceMemo == null && chips.isEmpty() && continuation == null

        val canSend: Boolean
            get() = !owner.paused && !recordingVoice && preparingName == null &&
                (draft.isNotBlank() || photos.isNotEmpty() || voiceMemo != null) &&
                (!groupMode || groupRecipients.isNotEmpty())

        /** The voice memo recorder may start: no memo yet, nothing being prepared. */
        val canRecordVoiceMemo: Boolean
            get() = voiceMemo == null && photos.isEmpty() && preparingName == null && !owner.paused

        /** The key a voice recording is kept under while it is made. */
        val recordingKey: String? get() = owner.connectedAccount?.let { "${it.lowercase()}:${id.lowercase()}" }

        // -- writing

        fun writeField(value: TextFieldValue) {
            val changed = value.text != draft
            draft = value.text
            caretStart = value.selection.start
            caretEnd = value.selection.end
            if (changed) {
                suggestionRevision += 1
                save()
            }
        }

        /** Replaces the draft with [text], the caret at its end. */
        fun writeDraft(text: String) {
            draft = text
            caretStart = text.length
            caretEnd = text.length
            caretRevision += 1
            suggestionRevision += 1
            save()
        }

        fun requestFocus() {
            focusRequest += 1
        }

        internal fun save() {
            if (replyingUnderRoot != null) return
            val key = draftKey ?: return
            try {
                owner.draftStore.put(
                    key,
                    ChatDraftRecord(
                        draft, "$caretStart:$caretEnd",
                        ChiefJson.objectOf(
                            "mentions" to mentions.map(ChatDraftWire::mention),
                            "chips" to chips.map(ChatDraftWire::chip),
                            "continuation" to continuation?.let(ChatDraftWire::continuation),
                        ),
                        null,
                    ),
                )
                saveFailure = null
            } catch (e: ChiefError) {
                saveFailure = e.message
                // The save is tried again while this composer still writes here.
                if (draftRetryJob?.isActive != true) {
                    draftRetryJob = owner.scope.launch { retrySync(5_000, owner, readerGeneration, discussion, this@Composer) }
                }
            }
        }

        private fun restore() {
            val key = draftKey ?: return
            val record = try {
                owner.draftStore.read(key)
            } catch (e: ChiefError) {
                saveFailure = e.message
                null
            } ?: return
            draft = record.text
            record.selection?.split(':')?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 2 }?.let { (s, e) ->
                caretStart = s
                caretEnd = e
            }
            record.state?.let { state ->
                mentions = ChatDraftWire.mentions(state["mentions"])
                chips = ChatDraftWire.chips(state["chips"])
                continuation = ChatDraftWire.continuation(state["continuation"])
            }
            caretRevision += 1
        }

        fun retrySaving() = save()

        /** Takes back older records saved without a server address, on this server. */
        fun recoverEarlierOnThisServer() {
            hasLegacyRecovery = false
            owner.scope.launch { recover() }
        }

        // -- whom it goes to

        /** Sends to [target], or to Chief when null; [typed] is the "@" text (its "@" included) the choice replaces. */
        fun chooseRecipient(target: ChatRecipient?, typed: String? = null) {
            recipient = target
            groupMode = false
            groupRecipients = emptyList()
            typed?.let(::dropTyped)
        }

        /** Takes [typed] (the "@" and what follows) out of the draft, once a choice stands for it. */
        private fun dropTyped(typed: String) {
            val at = draft.lastIndexOf(typed)
            if (at >= 0) writeDraft(draft.removeRange(at, at + typed.length))
        }

        fun chooseGroup(on: Boolean) {
            groupMode = on
            if (on) recipient = null else groupRecipients = emptyList()
        }

        fun toggleGroup(target: ChatRecipient) {
            groupRecipients = if (groupRecipients.any { it.value == target.value }) {
                groupRecipients.filterNot { it.value == target.value }
            } else {
                (groupRecipients + target).take(20)
            }
        }

        fun mention(choice: ChatMentionChoice, typed: String? = null) {
            if (choice !in mentions && mentions.size < 20) mentions = mentions + choice
            if (typed != null) {
                val at = draft.lastIndexOf(typed)
                if (at >= 0) writeDraft(draft.replaceRange(at, at + typed.length, token(choice) + " "))
            }
            save()
            refreshAgentGroup()
        }

        fun unmention(choice: ChatMentionChoice) {
            mentions = mentions - choice
            save()
            refreshAgentGroup()
        }

        fun removeMention(choice: ChatMentionChoice) = unmention(choice)

        /** Asks this conversation's Chief — on [deviceId] when given — or stops asking it. */
        fun setChief(on: Boolean, deviceId: String? = null, typed: String? = null) {
            chiefMention = if (on) "Chief" else null
            chiefDevice = if (on) deviceId else null
            typed?.let(::dropTyped)
        }

        fun removeChiefMention() = setChief(false)

        /** Shows which agents the mentions reach before anything is sent. */
        fun previewAgents(typed: String? = null) {
            typed?.let(::dropTyped)
            refreshAgentGroup()
        }

        fun removeAgentGroup() {
            agentGroup = null
        }

        private fun refreshAgentGroup() {
            val api = owner.api ?: return
            if (!shared || !ChatApi.isId(id)) return
            val chosen = mentions.map { it.mention }
            owner.scope.launch {
                agentGroup = try {
                    api.chat.agentGroup(id, boundSpace, discussion, chosen)
                } catch (_: ChiefError) {
                    null
                }
            }
        }

        // -- what it carries

        fun removeChip(chip: ChatContextChip) {
            chips = chips - chip
            save()
        }

        fun clearChips() {
            chips = emptyList()
            save()
        }

        /** Continues [turn]: its continuation rides on the next send, with [text] when given. */
        fun prepareContinuation(turn: ThreadTurn, text: String?) {
            val value = turn.record.continuation ?: return
            continuation = ChatContinuation(value, text ?: "the earlier answer")
            requestFocus()
            save()
        }

        fun removeContinuation() = clearContinuation()

        fun clearContinuation() {
            continuation = null
            save()
        }

        // -- replies

        /** Replies to [message], quoting [quote] when given. */
        fun reply(message: ThreadMessage, quote: String? = null) {
            replyToId = message.id
            replyLabel = message.authorName ?: message.agent
            if (quote != null) insertReplyQuote(quote)
            requestFocus()
        }

        /** Replies to the card's question. */
        fun reply(card: Card) {
            replyToId = card.messageId
            replyLabel = card.title
            requestFocus()
        }

        /** Replies in this chat to the message [work] came from. */
        fun reply(work: ConversationWork) {
            replyToId = work.sourceMessageId
            replyLabel = work.agentName ?: "the work"
            requestFocus()
        }

        internal fun replyUnder(root: String, quote: String?) {
            replyingUnder = root
            if (quote != null) insertReplyQuote(quote)
            requestFocus()
        }

        /** Puts [quote] in the draft as a quotation. */
        fun insertReplyQuote(quote: String) {
            val quoted = quote.lines().joinToString("\n") { "> $it" }
            writeDraft(if (draft.isBlank()) "$quoted\n" else "$draft\n$quoted\n")
            requestFocus()
        }

        fun clearReply() {
            replyToId = null
            replyLabel = null
            replyDestination = null
        }

        fun cancelReply() {
            clearReply()
            if (replyingUnderRoot == null) replyingUnder = null
            answering = null
        }

        // -- photos, files and voice

        fun removePhoto(photoId: String) {
            photos = photos.filterNot { it.id == photoId }
        }

        internal fun removePhoto(photo: ChatPhoto) = removePhoto(photo.id)

        fun showPreparing(name: String?, fraction: Float?) {
            preparingName = name
            preparingProgress = fraction
        }

        fun setFileNotice(words: String?) {
            fileNotice = words
        }

        fun dismissFileNotice() = setFileNotice(null)

        /** Reads the documents the person picked and stages them for the next send. */
        suspend fun attachFiles(context: Context, thread: ChatThread, uris: List<Uri>) {
            val account = owner.connectedAccount ?: return
            val origin = owner.api?.server?.origin ?: return
            for (uri in uris) {
                if (photos.size >= 5) {
                    fileNotice = "At most five files go with one message."
                    break
                }
                try {
                    val (bytes, name, type) = SelectedFileUpload(context, uri, this)()
                    val latest = photos.lastOrNull()?.attachment?.file?.order
                    val file = withContext(Dispatchers.IO) {
                        ChatStoredFile.capture(bytes, name, type, fileGeneration, origin, account, latest)
                    }
                    photos = photos + ChatPhoto(ChatAttachment(file), ByteArray(0))
                } catch (e: ChatFileTooLarge) {
                    fileNotice = e.message ?: "Choose a file within 25 MiB."
                } catch (e: IOException) {
                    fileNotice = "The file couldn't be read. ${e.message.orEmpty()}".trim()
                } catch (e: ChiefError) {
                    fileNotice = e.message
                }
            }
            preparingName = null
        }

        fun setRecordingVoice(on: Boolean) {
            recordingVoice = on
        }

        /** Takes the finished recording as this composer's voice memo; [submit] sends it at once. */
        fun attachVoiceMemo(generation: Long, memo: ChatVoiceMemo, submit: Boolean, kept: KeptRecording?): Boolean {
            if (generation != draftGeneration) return false
            voiceMemo = memo
            if (submit) send()
            return true
        }

        /** The recording could not become a memo. */
        fun voiceMemoBroke(memo: ChatVoiceMemo?, kept: KeptRecording?, context: Context) {
            setNotice("That recording could not be attached. Record the voice memo again.")
        }

        fun removeVoiceMemo() {
            voiceMemo = null
        }

        // -- moving a space draft

        /** Where the server suggests this space draft should go, if somewhere else. */
        suspend fun suggestedDestination(): DraftDestination? {
            val api = owner.api ?: return null
            val space = boundSpace ?: return null
            if (draft.isBlank()) return null
            return try {
                api.chat.suggestDestination(space, discussion, suggestionRevision.toString(), draft.take(2_000), replyToId)
            } catch (_: ChiefError) {
                null
            }
        }

        fun needsMoveConfirmation(destination: DraftDestination): Boolean = destination.clearReplyRequired && replyToId != null

        suspend fun moveDraftTo(destination: DraftDestination) = moveDraft(destination, true)

        /** Moves the draft to [destination]'s discussion. */
        suspend fun moveDraft(destination: DraftDestination, confirmed: Boolean) {
            val space = boundSpace ?: return
            if (destination.clearReplyRequired && !confirmed) return
            val text = draft
            if (destination.clearReplyRequired) clearReply()
            writeDraft("")
            owner.spaces.open = ai.selrira.chief.places.spaces.SpaceDiscussionRef(space, destination.root ?: "main")
            owner.mountSpaceConversation(owner.spaces.open ?: return)?.composer?.writeDraft(text)
        }

        // -- sending

        /** Sends what is written, or [text] when given. */
        fun send(text: String? = null) {
            if (text != null) writeDraft(text)
            if (!canSend) return
            val key = UUID.randomUUID().toString()
            val memo = voiceMemo
            val question = answering
            val payload: JsonObject? = if (memo != null || question != null) {
                ChiefJson.objectOf(
                    "client_message_key" to key,
                    "text" to draft.ifBlank { null },
                    "content_blocks" to memo?.let { listOf(it.block()) },
                    "reply_to" to replyToId,
                    "answer_to" to question?.let {
                        mapOf(
                            "question_id" to it.id,
                            "owner_id" to it.ownerId,
                            "message_id" to it.messageId,
                            "message_revision" to it.messageRevision,
                        )
                    },
                )
            } else {
                null
            }
            val root = replyingUnder
            val item = ChatOutgoing(
                key = key,
                text = draft,
                attachments = photos.map { it.attachment },
                to = recipient,
                replyTo = root ?: replyToId,
                replyLabel = replyLabel,
                chief = chiefMention?.let { ChatChiefMention(chiefDevice) },
                recipients = if (groupMode) groupRecipients else emptyList(),
                mentions = mentions,
                chips = chips,
                continuation = continuation,
                frozenPayload = payload,
                origin = owner.api?.server?.origin,
                account = owner.connectedAccount,
            )
            outgoing = outgoing + item
            lastQueuedSendKey = key
            if (root != null && replyingUnderRoot == null) sentInThread = SentInThread(key, root)
            draft = ""
            caretStart = 0
            caretEnd = 0
            caretRevision += 1
            draftGeneration += 1
            fileGeneration = UUID.randomUUID().toString()
            photos = emptyList()
            voiceMemo = null
            chips = emptyList()
            continuation = null
            mentions = emptyList()
            chiefMention = null
            agentGroup = null
            answering = null
            clearReply()
            if (replyingUnderRoot == null) replyingUnder = null
            composerSendFailure = null
            save()
            owner.scope.launch { deliver(item) }
        }
    }

    companion object {
        /** The words a chosen mention leaves in the draft. */
        fun token(choice: ChatMentionChoice): String = "@" + choice.label.replace(' ', '_')
    }
}

/**
 * Picks the id and access for opening a shared conversation entry that matches [requested];
 * any other entry is reported as unreadable.
 */
internal fun signedPeopleDestination(
    requested: String,
    entry: ConversationRow,
): Pair<String, ConversationOpenAccess> {
    // Only shared entries with a UUID id qualify. The requested value may match either the id or
    // sharedId, ignoring case.
    if (entry.kind == ConversationKind.SHARED && ChatApi.isUuid(entry.id) &&
        (entry.id.equals(requested, ignoreCase = true) || entry.sharedId.equals(requested, ignoreCase = true))
    ) {
        // An ended entry opens by its own id, so sharedId isn't needed.
        if (entry.ended) return entry.id to ConversationOpenAccess.RETAINED
        // A live entry needs a UUID sharedId, or it is unreadable.
        val routeId = entry.sharedId?.takeIf { ChatApi.isUuid(it) } ?: throw ChiefError.unreadable("chief_conversation_entry")
        return routeId to ConversationOpenAccess.LIVE
    }
    throw ChiefError.unreadable("chief_conversation_entry")
}

/** The app's link to [message] in [thread]; a reply in a thread names its root as well. */
fun link(thread: ChatThread, message: ThreadMessage): String =
    "chief://chat?conversation=${thread.id.lowercase()}&message=${message.id.lowercase()}" +
        (thread.rootOf(message)?.takeIf { !it.equals(message.id, ignoreCase = true) }?.let { "&root=$it" } ?: "")
