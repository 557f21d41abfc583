/*
 * Draws the routing line under a chat message: a short caption, an optional inline recipient
 * picker, work progress and an interruption note with retry buttons. ChatChiefRouting decides from
 * the message, route and thread state which of these parts appear. It hands correction to
 * InlineChiefRecipients, which pages through recipient choices and submits a set through the
 * thread. The choosing flag is shared with the picker through choiceChanged. Progress, caption and
 * interruption each read the same route object.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ConversationSync
import ai.selrira.chief.client.places.ThreadChiefRouting
import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.Checkbox
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.toggleable
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Ordinary chat transcript: one understated route caption, recovery, and correction. */
@Composable
internal fun ChatChiefRouting(
    message: ThreadMessage,
    route: ThreadChiefRouting,
    thread: ChatThread,
    chat: ChatModel,
) {
    // Local flag for an open picker, kept across recompositions; it is combined with the
    // thread-wide choosingChiefFor below.
    val stablePoint = remember { mutableStateOf(false) }
    val activeChoice = thread.choosingChiefFor == message.id
    val choosing = stablePoint.value || activeChoice
    // Closing clears the thread's choosingChiefFor only when it pointed at this message, so
    // another message's open picker is left alone.
    val choiceChanged: (Boolean) -> Unit = {
        stablePoint.value = it
        if (!it && activeChoice) thread.choosingChiefFor = null
    }
    val scope = rememberCoroutineScope()
    // Progress is shown only while it is not terminal, belongs to this message's request, and work
    // for this message is not already shown elsewhere.
    val progress = route.progress?.takeUnless {
        thread.workShown(message.id) || it.requestId != message.id || it.terminal
    }
    // The author check compares ids ignoring case, so "Ab" and "aB" both count as mine.
    val mine = message.role == ThreadMessage.Role.PERSON ||
        chat.me?.equals(message.authorId, true) == true
    // While work is tracked, the caption lists recipients, e.g. asked values "Ana" and "Ben" give
    // "To Ana, Ben"; an empty recipient list falls back to the route label.
    val routeArrow = if (progress != null || thread.workShown(message.id)) {
        route.recipients.takeIf { it.isNotEmpty() }?.let { "To " + it.joinToString { choice -> choice.asked } }
    } else null
    val authoritativeCaption = routeArrow ?: route.label(mine, message.authorName)
    // The inline decision is offered only for an unaddressed, correctable route that needs a
    // recipient because the recipient was unclear.
    val recipientDecision = route.canCorrect && !route.addressed &&
        route.state == "needs_recipient" && route.reason == "recipient_unclear"
    val quiet = authoritativeCaption.isEmpty() && !recipientDecision &&
        progress == null && route.interruption == null
    // Nothing at all is drawn when there is no caption, decision, progress or interruption, unless
    // the picker is open.
    if (quiet && !choosing) return
    // Unlike progress above, the blocker ignores request id and workShown, so any non-terminal
    // progress with a blocking message makes the caption tappable.
    val blocker = route.progress?.takeUnless { it.terminal }?.blockingMessageId
    val actionRoute = route.state == "blocked" && route.canCorrect && !choosing
    // A blocker takes priority: a blocked route whose progress has a blocking message reveals that
    // message instead of opening the picker.
    val tapModifier = when {
        blocker != null -> Modifier.clickable(
            role = Role.Button,
            onClickLabel = "View earlier request",
        ) {
            scope.launch { thread.reveal(blocker) }
        }
        actionRoute -> Modifier.clickable(
            role = Role.Button,
            onClickLabel = "Ask a Chief…",
        ) { choiceChanged(true) }
        else -> Modifier
    }
    // During a recipient decision the picker replaces the caption; tappable captions use the
    // stronger secondary color.
    if (!recipientDecision && authoritativeCaption.isNotEmpty()) {
        ChiefText(
            authoritativeCaption,
            ChiefType.small.at(12f),
            if (blocker == null && !actionRoute) Chief.colors.textMuted else Chief.colors.textSecondary,
            tapModifier,
        )
    }
    val authorizationUrl = if (route.canCorrect && route.recipientSchema == null)
        thread.recipientUrl(message.id) else null
    // The Open link takes precedence over the picker, and a quiet route shows neither.
    if (authorizationUrl != null && !quiet) {
        val uriHandler = LocalUriHandler.current
        TextButton({ uriHandler.openUri(authorizationUrl) }) { Text("Open") }
    } else if (route.canCorrect && (recipientDecision || choosing)) {
        // When the message id, message revision or route revision changes, the picker's remembered
        // state is dropped and its first page is loaded again.
        key(message.id, message.revision, route.revision) {
            InlineChiefRecipients(message, route, thread, choosing, choiceChanged)
        }
    }
    if (progress != null) {
        ChatWorkProgress(
            progress,
            chat.api?.progressClock,
            "",
            stateOverride = progress.taskStateWords(mine, message.authorName),
        )
    }
    // The first recipient that has an agent name is passed on, or null when none does.
    route.interruption?.let {
        ChatRouteInterruption(
            it,
            message.id,
            route.recipients.firstNotNullOfOrNull { choice -> choice.agentName },
            thread,
            chat,
        )
    }
}

/**
 * All picker state lives in remember slots, so it resets only through the caller's key.
 */
@Composable
private fun InlineChiefRecipients(
    message: ThreadMessage,
    route: ThreadChiefRouting,
    thread: ChatThread,
    choosing: Boolean,
    choiceChanged: (Boolean) -> Unit,
) {
    /**
     * Inline recipient correction: loads the recipient pages, tracks the
     * selection and submits the chosen recipient set for the message.
     */
    val scope = rememberCoroutineScope()
    // Last page accepted from the thread; null hides the picker controls and blocks submit.
    val bound = remember { mutableStateOf<ConversationSync.RecipientPage?>(null) }
    val choices = remember { mutableStateOf<List<ThreadChiefRouting.Choice>>(emptyList()) }
    val nextPage = remember { mutableStateOf<String?>(null) }
    // Ids checked in the picker, seeded from the first page's selection.
    var selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val notice = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    // Once true, only the notice stays visible.
    val corrected = remember { mutableStateOf(false) }
    suspend fun load(cursor: String? = null) {
        try {
            val page = thread.recipientPage(message.id, cursor)
            // A later page must match the bound page's revision, source revision and membership
            // revision; e.g. bound revision 3 and page revision 4 drop the binding and stop
            // without appending.
            if (cursor != null && bound.value.let {
                    it == null || page.revision != it.revision || page.sourceRevision != it.sourceRevision ||
                        page.membershipRevision != it.membershipRevision
                }) {
                bound.value = null
                notice.value = "Recipient choice changed."
                return
            }
            // Loading without a cursor restarts the list and resets the selection to the server's.
            if (cursor == null) {
                choices.value = emptyList()
                selected.value = page.selected
            }
            // Later pages are appended to the earlier choices, de-duplicated by id.
            choices.value = (choices.value + page.choices).distinctBy { it.id }
            bound.value = page
            nextPage.value = page.next
            // A page that cannot be corrected stays bound, so its notice shows with a Refresh
            // button.
            notice.value = if (page.canCorrect) null else "Recipient choice closed."
        } catch (error: ChiefError) {
            bound.value = null
            notice.value = error.message
        } catch (error: Throwable) {
            // Failures the boundary reports are shown before the error is rethrown.
            if (Boundary.fails(error)) {
                // Updating state is guarded so that a nested failure is swallowed only when the
                // boundary contains it; the original error is still rethrown after.
                try {
                    bound.value = null
                    notice.value = ChiefError.wentWrong().message
                } catch (nested: Throwable) {
                    if (!Boundary.contains(nested)) throw nested
                }
            }
            throw error
        }
    }
    // The first page loads when the message id is first composed; an error other than ChiefError
    // leaves the effect by being rethrown.
    LaunchedEffect(message.id) { load() }
    // The sending flag blocks a second submit until the first finishes, and the bound page is sent
    // along with the ids.
    fun submit(set: Set<String>) {
        val page = bound.value
        if (!sending.value && page?.canCorrect == true) {
            sending.value = true
            scope.launch {
                try {
                    thread.setRecipients(message.id, page, set)
                    corrected.value = true
                    // Success closes the picker both locally and on the thread.
                    choiceChanged(false)
                    notice.value = if (set.isEmpty()) "Left in chat." else "Recipients updated."
                } catch (error: ChiefError) {
                    bound.value = null
                    notice.value = error.message
                } catch (error: Throwable) {
                    bound.value = null
                    notice.value = ChiefError.wentWrong().message
                    // Unknown failures still show the generic notice before being rethrown; the
                    // finally block re-enables the buttons either way.
                    throw error
                } finally {
                    sending.value = false
                }
            }
        }
    }
    Column {
        notice.value?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
        if (!corrected.value) {
            val page = bound.value
            if (page?.canCorrect == true) {
                // With no choices the only action is leaving the message in chat.
                if (choices.value.isEmpty()) {
                    Text("No Chiefs available.")
                    TextButton({ submit(emptySet()) }, enabled = !sending.value) { Text("Leave in chat") }
                } else {
                    when {
                        choosing -> {
                            // The list scrolls inside a box capped at 264 dp.
                            Column(Modifier.heightIn(max = 264.dp).verticalScroll(rememberScrollState())) {
                                for (choice in choices.value) {
                                    val chosen = choice.id in selected.value
                                    Row(
                                        Modifier.fillMaxWidth().toggleable(
                                            value = chosen,
                                            enabled = !sending.value,
                                            role = Role.Checkbox,
                                        ) { checked ->
                                            selected.value = if (checked) selected.value + choice.id
                                            else selected.value - choice.id
                                        }.heightIn(min = 48.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // The checkbox has no handler of its own; the toggleable
                                        // row handles the tap for the whole 48 dp row.
                                        Checkbox(
                                            checked = chosen,
                                            onCheckedChange = null,
                                            enabled = !sending.value,
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        Text(if (choice.id == page.owner) "My Chief" else choice.asked)
                                    }
                                }
                                // More Chiefs loads the next cursor, and its page is appended only
                                // if the revisions still match.
                                nextPage.value?.let { cursor ->
                                    TextButton(
                                        { scope.launch { load(cursor) } },
                                        enabled = !sending.value,
                                    ) { Text("More Chiefs") }
                                }
                            }
                            // Asking needs between 1 and 20 ids; 0 or 21 selected disables the
                            // button.
                            TextButton(
                                { submit(selected.value) },
                                enabled = !sending.value && selected.value.let { it.size in 1..20 },
                            ) { Text("Ask selected") }
                        }
                        // Direct buttons replace Choose only when every choice is loaded, there
                        // are at most two, the reason is recipient_unclear and the page matches
                        // the route revision.
                        nextPage.value == null && choices.value.size <= 2 &&
                            page.reason == "recipient_unclear" &&
                            page.revision == route.revision -> choices.value.forEach { choice ->
                            TextButton({ submit(setOf(choice.id)) }, enabled = !sending.value) {
                                Text(
                                    if (choice.id == page.owner) "Ask my Chief"
                                    else "Ask ${choice.name}\u2019s Chief",
                                )
                            }
                        }
                        else -> TextButton({ choiceChanged(true) }, enabled = !sending.value) { Text("Choose") }
                    }
                    // An empty set leaves the message in chat and gives the "Left in chat."
                    // notice.
                    TextButton({ submit(emptySet()) }, enabled = !sending.value) { Text("Leave in chat") }
                    if (choosing) {
                        // Cancel restores the selection the bound page started with before
                        // closing.
                        TextButton({
                            selected.value = page.selected
                            choiceChanged(false)
                        }, enabled = !sending.value) { Text("Cancel") }
                    }
                }
            } else if (notice.value != null) {
                // Refresh reloads from the first page, which clears the choices and the selection.
                TextButton(
                    {
                        scope.launch {
                            load()
                        }
                    },
                ) { Text("Refresh") }
            }
        }
    }
}

/**
 * Shows the interruption note with a retry action for the request or for
 * the interrupted work.
 */
@Composable
private fun ChatRouteInterruption(
    interruption: ThreadChiefRouting.Interruption,
    requestId: String,
    agentName: String?,
    thread: ChatThread,
    chat: ChatModel,
) {
    Text(
        interruption.note,
        style = MaterialTheme.typography.labelSmall,
    )
    // Retrying the whole request is offered only when there is no work retry and the interruption
    // allows it; the button is disabled while the request id is in retryingRequests.
    if (interruption.retry == null && interruption.retryRequest) {
        val retrying = requestId in thread.retryingRequests
        ChiefButton({
            chat.scope.launch { thread.retryRequest(requestId, same = true) }
        }, ButtonKind.SECONDARY, true, enabled = !retrying) { ButtonText(if (retrying) "Retrying…" else "Retry") }
    }
    // Work retry is tracked by turn id but sent with both ids; a note stored under the work id is
    // shown below it.
    interruption.retry?.let {
        val retrying = it.turnId in thread.retryingWork
        ChiefButton({
            chat.scope.launch { thread.retryWork(it.workId, it.turnId) }
        }, ButtonKind.SECONDARY, true, enabled = !retrying) { ButtonText(if (retrying) "Retrying…" else "Retry") }
        thread.workNotes[it.workId]?.let { note ->
            Text(note, style = MaterialTheme.typography.labelSmall)
        }
    }
}
