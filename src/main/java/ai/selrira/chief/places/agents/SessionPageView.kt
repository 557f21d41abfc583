/*
 * Shows one session's page: two effects load the session's messages (through a
 * SessionMessagesModel) and its latest output (through readLatest), each on its own, and the page
 * below shows a latest-answer card, a messages preview card and a folded details section. The page
 * keeps its state in remembered values: latest and latestFailure drive the answer card,
 * messagesOpen decides whether the full conversation is drawn, and detailsOpen is handed down to
 * SessionDetails, which reports toggles back. The full conversation is drawn inside the same Box,
 * after the page column, so it covers the page until its back action clears messagesOpen. FactRow
 * lays out each labelled line in the details.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.ChatRecipient
import ai.selrira.chief.client.places.SessionDirectorySession
import ai.selrira.chief.client.places.SessionLatestOutput
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.pointerInput
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.DetailHeader
import ai.selrira.chief.theme.DetailLine
import ai.selrira.chief.theme.DetailTopBar
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.stateDescription

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** One exact session. */
@Composable
fun SessionPagePlace(
    api: ChiefApi,
    session: SessionDirectorySession,
    open: (ChatRecipient) -> Unit,
    back: () -> Unit,
) {
    // The factKey must not be empty, because the model, every remembered value and both loads
    // below are keyed on it.
    pre(session.factKey.isNotEmpty()) { "one exact session" }
    val colors = Chief.colors
    // The model is rebuilt whenever api or factKey changes, which drops any loaded state from the
    // previous session; it gets only the key, and api is passed in on each load call.
    val messages = remember(api, session.factKey) { SessionMessagesModel(session = session.factKey) }
    val scope = rememberCoroutineScope()
    // These three values go back to null or false whenever api or factKey changes, so output,
    // errors or an open conversation from one session never show on another.
    var latest by remember(api, session.factKey) { mutableStateOf<SessionLatestOutput?>(null) }
    var latestFailure by remember(api, session.factKey) { mutableStateOf<String?>(null) }
    var messagesOpen by remember(api, session.factKey) { mutableStateOf(false) }
    // This is keyed on factKey alone, so a new api instance leaves the details fold as the user
    // set it.
    var detailsOpen by remember(session.factKey) { mutableStateOf(false) }

    // Reads the session's latest output. A host refusal is shown as its own
    // words; a failure the boundary reports is told as "went wrong" while the
    // reader is still active, then passed on.
    suspend fun readLatest() {
        try {
            // The context is taken before the call so that both catch blocks can check whether
            // this reader is still active before they write state.
            val context = coroutineContext
            val output = try {
                api.agents.latestOutput(session.factKey)
            } catch (failure: Throwable) {
                // A failure that Boundary.fails accepts sets the generic message, but only while
                // the reader is active. An error from that write is swallowed only if
                // Boundary.contains it. The original failure is rethrown either way.
                try {
                    if (Boundary.fails(failure)) {
                        try {
                            if (context.isActive) latestFailure = ChiefError.wentWrong().message
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw failure
                } catch (cancelled: CancellationException) {
                    if (context.isActive) {
                        try {
                            latestFailure = ChiefError.wentWrong().message
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw cancelled
                }
            }
            // On success the output is stored and any earlier failure text is cleared. This is the
            // only place that clears it.
            latest = output
            latestFailure = null
        } catch (failure: ChiefError) {
            latestFailure = failure.message
        }
    }

    // Its messages and its latest output are each asked for on their own.
    BackHandler(onBack = back)
    // Each effect restarts, cancelling its previous run, when api or factKey changes. Because they
    // are separate, a slow or failing read does not hold up the other.
    LaunchedEffect(api, session.factKey) { messages.load(api) }
    LaunchedEffect(api, session.factKey) { readLatest() }

    // The Box holds both the page and the conversation overlay. Children drawn later sit on top.
    Box(
        modifier = Modifier.fillMaxSize().pointerInput(Unit) {
            // Swallows every pointer event so nothing reaches what lies beneath the page.
            awaitPointerEventScope {
                // The loop never returns by itself. It ends only when the pointerInput coroutine
                // is cancelled as the Box leaves composition, and the Unit key means it is never
                // restarted.
                while (true) {
                    awaitPointerEvent().changes.forEach { it.consume() }
                }
            }
        },
        contentAlignment = Alignment.TopStart,
    ) {
    Column(
        modifier = Modifier.fillMaxSize().background(colors.bg).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DetailTopBar("Session history", session.displayName, emptyList(), back = back)
        // weight(1f) gives the scrolling column only the height left below the top bar, so the
        // vertical scroll has a bounded viewport.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = Tokens.Space.s4, end = Tokens.Space.s4, bottom = Tokens.Space.s8),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            DetailHeader(
                name = session.displayName,
                face = { SessionAgentGlyph() },
                status = session.shown?.status,
                details = { DetailLine(session.whereWords(withBranch = true)) },
                actions = session.recipient?.let { destination -> @Composable {
                    ChiefButton({ open(destination) }, ButtonKind.PRIMARY, true) {
                        ChiefText(text = "Ask this", style = ChiefType.ui, color = Chief.colors.text)
                    }
                } },
            )
            Column(
                modifier = Modifier.padding(top = Tokens.Space.s4),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
                horizontalAlignment = Alignment.Start,
            ) {
                // Its latest answer first.
                ManageSection(title = "Its latest answer") {
                    AgentsCard {
                        // The delegated state is copied into a local so the non-null branch can
                        // use it smart-cast.
                        val shown = latest
                        // A failure takes precedence over output. After a failed retry, the
                        // previous answer is hidden and the error with its retry button shows
                        // instead.
                        when {
                            latestFailure != null -> {
                                // The elvis only satisfies the type, since this branch is reached
                                // only with a non-null failure.
                                EvidenceText(latestFailure ?: "")
                                // A retry reruns readLatest in the page's scope. The old failure
                                // text stays on screen until a read succeeds.
                                ChiefButton({ scope.launch { readLatest() } }, ButtonKind.PRIMARY, true) {
                                    ChiefText(
                                        text = SessionMessagesPlaceUi.retryRead,
                                        style = ChiefType.ui,
                                        color = colors.text,
                                    )
                                }
                            }
                            shown != null -> {
                                EvidenceText(shown.text)
                                ChiefText(
                                    text = shown.snapshotWords ?: shown.state,
                                    style = ChiefType.small,
                                    color = colors.textSecondary,
                                )
                            }
                            else -> ChiefText(
                                text = SessionsPlaceUi.capturesYet,
                                style = ChiefType.small,
                                color = colors.textSecondary,
                            )
                        }
                    }
                }
                // Its messages, with the way to open the whole conversation.
                ManageSection(
                    title = "Messages",
                    actions = {
                        ChiefButton(
                            { messagesOpen = true },
                            ButtonKind.PRIMARY,
                            messages.state is SessionMessagesState.Loaded,
                        ) {
                            ChiefText(
                                text = SessionsPlaceUi.openConversation,
                                style = ChiefType.ui,
                                color = Chief.colors.text,
                            )
                        }
                    },
                ) {
                    AgentsCard {
                        // Idle and Loading share the loading text. NotReadable shows its message
                        // with no retry, while FailedRead adds a retry button.
                        when (val shown = messages.state) {
                            SessionMessagesState.Idle, SessionMessagesState.Loading -> EvidenceText(SessionMessagesPlaceUi.loading)
                            is SessionMessagesState.NotReadable -> EvidenceText(shown.message)
                            is SessionMessagesState.FailedRead -> Column(
                                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                EvidenceText(shown.message)
                                // A retry calls load again on the same remembered model, so its
                                // state moves on from FailedRead.
                                ChiefButton({ scope.launch { messages.load(api) } }, ButtonKind.PRIMARY, true) {
                                    ChiefText(
                                        text = SessionMessagesPlaceUi.retryRead,
                                        style = ChiefType.ui,
                                        color = colors.text,
                                    )
                                }
                            }
                            is SessionMessagesState.Loaded -> if (shown.preview.isEmpty) {
                                // A loaded but empty preview shows the empty-detail wording
                                // instead of rows.
                                ChiefText(
                                    text = SessionMessagesPlaceUi.emptyDetail,
                                    style = ChiefType.small,
                                    color = colors.textSecondary,
                                )
                            } else {
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    shown.preview.items.forEach { item -> ConversationMessageRow(item, colors.textSecondary) }
                                    // The footer gives the count of hidden messages when there are
                                    // any, for example more = 3 gives more(3). When more is 0 or
                                    // below, it shows the retention boundary for retentionNow
                                    // instead.
                                    ChiefText(
                                        text = when {
                                            shown.preview.more == 1 -> SessionMessagesPlaceUi.more(1)
                                            shown.preview.more > 1 -> SessionMessagesPlaceUi.more(shown.preview.more)
                                            else -> SessionMessagesPlaceUi.retentionBoundary(shown.preview.retentionNow)
                                        },
                                        style = ChiefType.small,
                                        color = colors.textSecondary,
                                    )
                                }
                            }
                        }
                    }
                }
                // Everything else, folded until asked.
                SessionDetails(
                    session = session,
                    expanded = detailsOpen,
                    onToggle = { detailsOpen = !detailsOpen },
                )
            }
        }
    }
        // The whole conversation opens over this page.
        if (messagesOpen) {
            // The conversation is built from the session's factKey and displayName. Its back
            // action only clears messagesOpen, which removes it and shows the page again with its
            // state intact.
            SessionMessagesPlace(
                api = api,
                scope = SessionMessagesScope(session.factKey, session.displayName),
                backTitle = session.displayName,
                back = { messagesOpen = false },
            )
        }
    }
}

/** One labelled fact about a session. */
@Composable
fun FactRow(label: String, value: String) {
    // Both texts must be non-empty, which is why SessionDetails adds optional facts only through
    // let on values that are present.
    pre(label.isNotEmpty() && value.isNotEmpty()) { "a labelled fact" }
    val colors = Chief.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.Top,
    ) {
        // The label takes 32% of the row's width, and the value fills what remains.
        ChiefText(
            text = label,
            style = ChiefType.small,
            color = colors.textSecondary,
            modifier = Modifier.fillMaxWidth(fraction = 0.32f),
        )
        ChiefText(text = value, style = ChiefType.small, color = colors.text, modifier = Modifier.fillMaxWidth())
    }
}

/** Everything else about a session: interior folded until asked. */
@Composable
fun SessionDetails(session: SessionDirectorySession, expanded: Boolean, onToggle: () -> Unit) {
    // SessionDetails keeps no state of its own. The caller owns expanded and flips it from
    // onToggle.
    val colors = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2), horizontalAlignment = Alignment.Start) {
        // The whole header row is the toggle, with a minimum height of the target size. Its state
        // description tells accessibility services whether it is open or folded.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Tokens.Size.target)
                .clickable(role = Role.Button, onClick = onToggle)
                .semantics {
                    stateDescription = if (expanded) "Open" else "Folded"
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            ChiefText(
                text = "Details",
                style = ChiefType.ui,
                color = colors.text,
                modifier = Modifier.weight(1f),
            )
            // The glyph points down when expanded and sideways when folded.
            ChiefText(
                text = if (expanded) "⌄" else "›",
                style = ChiefType.small,
                color = colors.textSecondary,
            )
        }
        // The facts are composed only while expanded, so a folded section builds none of them.
        if (expanded) {
            AgentsCard {
                // Session, Provider and Seen always appear. Every other row is added only when its
                // value is present.
                FactRow("Session", session.factKey)
                FactRow("Provider", SessionWords.provider(session.provider))
                session.evidence["profile"].string?.let { FactRow("Profile", it) }
                session.workspace?.let { FactRow("Folder", it) }
                session.shown?.line?.let { FactRow("Now", it) }
                FactRow("Seen", session.seenWords())
                session.nameProvenance["basis"].string?.let { FactRow("Name from", it) }
                session.lastActivityAt?.let { FactRow("Last activity", it.toString()) }
                session.waitingWords?.let { FactRow("Messages", it) }
            }
        }
    }
}
