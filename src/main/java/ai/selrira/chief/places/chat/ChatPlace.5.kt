package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ConversationKind
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.spaces.SpaceChatView
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.EmptyAction
import ai.selrira.chief.theme.EmptyState
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/**
 * One open conversation, drawn over the whole screen: the header, the
 * people and settings panels, the thread itself, and the sheets that open
 * from the header. An open launcher-space discussion takes the whole
 * surface instead. When no thread is open, the screen shows the empty
 * state once the list has loaded, or a progress line until then.
 */
@Composable
fun ChatConversationView(chat: ChatModel, back: () -> Unit) {
    val colors = Chief.colors
    val thread = chat.thread
    // A launcher-space discussion replaces the DM thread surface.
    val sheetKey = thread?.id
    val openSpace = chat.spaces.open
    // This return comes before any remember call, so the sheet, panel and listening state below
    // leave composition while the space is shown and start fresh on return.
    if (chat.showingSpace && openSpace != null) {
        SpaceChatView(chat, openSpace, back)
        return
    }
    // The open sheet and panel reset when the thread changes.
    var sheet by remember(sheetKey) { mutableStateOf<HeaderSheet?>(null) }
    var panel by remember(sheetKey) { mutableStateOf(ChatPanel.NONE) }
    // Also keyed on shared, so a thread that becomes shared gets its own ChatYourChief. For any
    // other thread it is null, which leaves the load effect idle and the answers-from action
    // unset.
    val yourChief = remember(sheetKey, thread?.shared) {
        if (thread?.shared == true) ChatYourChief(thread.id, chat.title(thread.id)) else null
    }
    // Keyed on the thread id alone; a change to shared alone keeps the same history object.
    val history = remember(sheetKey) { thread?.let { ChatHistory(it.id, it.shared) } }

    // Load "Your Chief" for a shared thread.
    LaunchedEffect(yourChief) { yourChief?.load(chat.api) }

    // Listening modes, scoped to this shared conversation.
    val listening = if (thread != null && thread.shared) {
        val titleRow = chat.title(thread.id)
        rememberChatListening(
            chat, thread.id, null, null, titleRow, null,
        ) { thread.readParticipants() }
    } else {
        null
    }

    // The thread's history loads the first time the Settings panel opens.
    LaunchedEffect(panel, history) {
        // The effect reruns on every panel change. The Idle check keeps a second visit to Settings
        // from loading again.
        if (panel == ChatPanel.SETTINGS && history?.state is ChatHistory.LoadState.Idle) history.load(chat.api)
    }

    val answersFrom: (() -> Unit)? = if (yourChief != null) { { sheet = HeaderSheet.YOUR_CHIEF } } else null
    CompositionLocalProvider(LocalChatListening provides listening, LocalAnswersFrom provides answersFrom) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val title = thread?.let { chat.title(it.id) } ?: "Conversations"
        val shareActive = thread?.shared == true
        val participants = thread?.participants ?: emptyList()
        // Counts primary-identity agents across all participants: two people with two and zero
        // such agents give 2.
        val agentCount = participants.sumOf { p -> p.agents.count { it.primaryIdentity } }
        val faces = participants.map { FacePerson(it.name, it.picture, it.you) }
        val agent = if (thread != null && !shareActive) chat.agentRowFor(thread.id) else null
        // One status line: an agent chat states its configured behavior;
        // a shared thread states that it ended, or who is here.
        val subtitle: String?
        if (agent != null) {
            // A paused, updates-only agent with handle "x" reads "x · Paused — messages wait ·
            // Updates only".
            subtitle = agent.handle + (if (agent.paused) " · Paused — messages wait" else "") + (if (!agent.twoWay) " · Updates only" else "")
        } else if (thread != null && shareActive) {
            val row = chat.row(thread.id)
            subtitle = when {
                row?.ended == true -> "Ended · you keep your copy"
                participants.isNotEmpty() -> hereWords(participants.size, agentCount)
                else -> null
            }
        } else {
            subtitle = null
        }
        // The People panel takes the place of the header and the thread; Settings does the same in
        // the last branch.
        if (thread != null && panel == ChatPanel.PEOPLE) {
            ChatPanelScreen(chat, thread, { panel = ChatPanel.SETTINGS }) { panel = ChatPanel.NONE }
        } else if (thread == null || panel != ChatPanel.SETTINGS) {
            val placeNav = LocalOpenPlace.current
            ChatHeader(
                title = title,
                subtitle = subtitle,
                detail = null,
                status = connectionWords(thread),
                faces = if (shareActive) faces else emptyList(),
                back = back,
                onOpen = if (shareActive) {
                    { sheet = HeaderSheet.HERE }
                } else if (agent != null) {
                    { chat.onLink?.invoke("chief://agents/${agent.agentId}") }
                } else {
                    null
                },
                openLabel = if (agent != null && !shareActive) {
                    "$title. Agent settings"
                } else {
                    "Open the conversation: $title"
                },
                expanded = chatTyping(chat),
                // The header's controls: the agent's pause/resume and Info, find, and the menu
                // (HeaderMenu), which the controls draw themselves.
                actions = thread?.let {
                    { ChatConversationAgentControls(Chief.colors, it, chat, listening, agent, { panel = ChatPanel.PEOPLE }) { sheet = it } }
                },
                more = {},
            )

            when {
                // Keying by thread id drops the thread view's remembered state when another thread
                // opens.
                thread != null -> key(thread.id) { ChatThreadView(chat, thread) }
                // Until the conversation list has loaded, a progress line holds the screen.
                chat.listState is ChatModel.ListState.Loading || chat.listState is ChatModel.ListState.Idle -> {
                    // Runs once each time this branch enters composition, not on every
                    // recomposition.
                    LaunchedEffect(Unit) { placeholderOpening() }
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        ChatProgress("Opening your conversation…")
                    }
                }
                else -> {
                    val scope = chat.scope
                    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Tokens.Space.s7)) {
                        EmptyState(
                            icon = Place.CONVERSATIONS.empty.icon,
                            title = Place.CONVERSATIONS.empty.title,
                            message = Place.CONVERSATIONS.empty.message,
                            action = EmptyAction(NewWords.title(NewWords.Id.CHIEF), ButtonKind.SECONDARY, ChiefIcon.PLUS, { scope.launch { chat.newChat() } }),
                        )
                    }
                }
            }
        } else {
            // Shows zero compactions until the history has loaded.
            ChatPanelSettings(chat, thread, history?.memory?.compactions?.size ?: 0, { sheet = HeaderSheet.HISTORY }) { panel = ChatPanel.PEOPLE }
        }

        // Only the HERE sheet is drawn inside the column; the other sheets are drawn after it.
        if (thread != null && sheet == HeaderSheet.HERE) {
            ChatHereSheet(
                title,
                faces,
                participants.size,
                agentCount,
                listening,
                {
                    sheet = null
                    panel = ChatPanel.PEOPLE
                },
                {
                    // The sheet closes after finding is set.
                    thread.finding = true
                    sheet = null
                },
                { sheet = null },
            )
        }
    }

    if (thread != null) {
        when (sheet) {
            // HERE is drawn inside the column, so nothing is added here.
            null, HeaderSheet.HERE -> {}
            HeaderSheet.MODES -> listening?.let { ChatListeningModeSheet(it) { sheet = null } }
            HeaderSheet.HISTORY -> history?.let { h -> chat.api?.let { api -> ChatHistorySheet(h, api, { message -> chat.open(thread.id, message) }) { sheet = null } } }
            HeaderSheet.YOUR_CHIEF -> yourChief?.let { y -> chat.api?.let { api -> ChatYourChiefSheet(y, api, chat.machines) { sheet = null } } }
            HeaderSheet.SHARE_MEMORY -> {
                // Remembered only while this branch is composed; closing the sheet discards the
                // share state.
                val share = remember(thread.id) { ChatShareMemory(chat.row(thread.id)) }
                ChatShareMemorySheet(share, chat.api) { sheet = null }
            }
            // For a thread whose row is missing or not SHARED, nothing is drawn even though the
            // sheet stays set.
            HeaderSheet.REQUEST_ACCESS -> chat.row(thread.id)
                ?.takeIf { row -> row.kind == ConversationKind.SHARED }
                ?.let { row ->
                    val request = remember(thread.id) { ChatRequestAccess(row) }
                    ChatRequestAccessSheet(request, chat.api) { sheet = null }
                }
        }
    }
    }
}
