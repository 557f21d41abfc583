/*
 * Shows one connected app's page: it looks the row up in the model, runs two reads (the app's
 * detail, then its keys) whenever the ref changes, and reruns them after every change made through
 * the act helper. The read results and page state go to AppPageAgentCard, and the page also builds
 * the receipts row, the pause and rename buttons, the rename sheet and the remove dialog. Reach
 * lets the user see and change which connections an app can reach, moving between three steps held
 * in local state: summary rows, the key picker, and a widen-to-all step. RemoveDialog confirms a
 * removal, and removeWords picks its verb from the row's kind.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.AgentKey
import ai.selrira.chief.client.places.AgentKeysChoice
import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.RowKind
import ai.selrira.chief.client.places.RowRemove
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.theme.AllowedLine
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One connected app's detail page. It reads the app's detail ([AgentsPlaceApi.agent])
 * and the connections it can reach ([AgentsPlaceApi.keys]), and renames it or cuts
 * it off through the model.
 *
 * The two reads fail independently: one failing still lets the other land.
 */
@Composable
fun AppPage(
    ref: String,
    model: AgentsModel,
    api: ChiefApi,
    links: AgentsLinks,
) {
    // The ref must be non-empty, because it keys both the row lookup and the LaunchedEffect that
    // starts the reads.
    pre(ref.isNotEmpty()) { "an app by its ref" }
    // The row is looked up again on each composition, so once the model drops it, the next
    // composition shows the removed notice instead of the page.
    val agent = model.rowOf(ref)
    if (agent == null) {
        // The row is gone: say so and offer the way back.
        NotHerePage(
            "This connection was removed. Your others are in the list.",
            model::pop,
        )
        // Returning here means none of the state, reads or dialogs below are set up for a missing
        // row.
        return
    }

    val reach = Chief.colors
    val scope = rememberCoroutineScope()
    // Only rows that allow pausing, and never a computer, can be paused here.
    val realAgent = agent.actions.pause && agent.kind != RowKind.COMPUTER
    // The two reads. Null or empty until they land.
    var detail by remember { mutableStateOf<AgentDetail?>(null) }
    // Starts empty, so before the keys read lands the picker has no usable keys to list.
    var keys by remember { mutableStateOf<List<AgentKey>>(emptyList()) }
    var renaming by remember { mutableStateOf(false) }
    // The MutableState object is kept whole so it can be handed to AppPageAgentCard, while the
    // delegated var below reads and clears the same state for the remove dialog.
    val disconnectingState = remember { mutableStateOf(false) }
    var disconnecting by disconnectingState
    // Holds the message of the failure to show above the card, or null when nothing failed.
    var readFailed by remember { mutableStateOf<String?>(null) }

    // The detail read (only for a real agent id) and then the keys read, each
    // reporting its own failure.
    suspend fun read() {
        // Only an id that passes AgentsPlaceApi.isUuid is used; a missing or other id skips the
        // detail read and goes straight to the keys read.
        val agentId = agent.agentId?.takeIf { AgentsPlaceApi.isUuid(it) }
        if (agentId != null) {
            // The context is captured before the call so the catch blocks can still check whether
            // this coroutine is active.
            val context = coroutineContext
            val got = try {
                placeAttempt { api.agentsPlace.agent(agentId) }
            } catch (e: CancellationException) {
                // A cancellation sets the generic message only while this coroutine is still
                // active, so the page's own cancellation writes nothing; either way it is rethrown
                // so cancellation keeps propagating.
                if (context.isActive) {
                    try {
                        readFailed = ChiefError.wentWrong().message
                    } catch (inner: Throwable) {
                        // A failure while writing the message is dropped when Boundary.contains
                        // it, so the original exception is the one rethrown; any other failure
                        // escapes instead.
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw e
            } catch (e: Throwable) {
                // Any other throwable sets the generic message only when Boundary.fails accepts
                // it, and it is always rethrown, so the keys read below never runs after the
                // detail read throws.
                if (Boundary.fails(e)) {
                    try {
                        if (context.isActive) {
                            readFailed = ChiefError.wentWrong().message
                        }
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw e
            }
            // A landed detail clears readFailed. A landed keys list clears it only when no detail is
            // read, so a detail failure stays shown after the keys arrive. The keys read runs second,
            // so its failure message wins.
            when (got) {
                is PlaceRead.Got -> {
                    detail = got.got
                    readFailed = null
                }
                is PlaceRead.Failed -> readFailed = got.error.message
            }
        }
        // The keys read gets the same handling as the detail read: a thrown failure ends read()
        // after possibly setting the generic message.
        val context = coroutineContext
        val got = try {
            placeAttempt { api.agentsPlace.keys() }
        } catch (e: CancellationException) {
            if (context.isActive) {
                try {
                    readFailed = ChiefError.wentWrong().message
                } catch (inner: Throwable) {
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            throw e
        } catch (e: Throwable) {
            if (Boundary.fails(e)) {
                try {
                    if (context.isActive) {
                        readFailed = ChiefError.wentWrong().message
                    }
                } catch (inner: Throwable) {
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            throw e
        }
        // Example: detail Failed with "x" then keys Got leaves readFailed as "x"; detail Got then
        // keys Failed with "y" leaves "y".
        when (got) {
            is PlaceRead.Got -> {
                keys = got.got
                if (agentId == null) readFailed = null
            }
            is PlaceRead.Failed -> readFailed = got.error.message
        }
    }

    // Keyed by ref, this runs once per app; later reloads come only from act.
    LaunchedEffect(ref) { // reload when a different app opens the page
        read()
    }

    // Runs a change, then reads the page again.
    val act: (suspend () -> Unit) -> Unit = { work ->
        scope.launch {
            // The change and the reread run in order in one coroutine, so if the change throws,
            // the reread is skipped.
            work()
            read()
        }
    }

    val mine = model.isThisDevice(agent)
    // Removing is offered only when the row's remove action is neither NONE nor CLEAR and the row
    // is not this device; for example, a REVOKE row for another device can be removed.
    val canRemove = agent.actions.remove != RowRemove.NONE &&
        agent.actions.remove != RowRemove.CLEAR && !mine

    AgentsSubPage(
        title = agent.name,
        words = agent.status,
        back = model::pop,
    ) {
        AgentsNotice(model)
        // The read failure message is shown after a fixed lead-in, so a null readFailed shows
        // nothing.
        readFailed?.let {
            ChiefText("Some of this couldn't be read. $it", ChiefType.small, reach.textSecondary)
        }
        // One card: the identity, then everything that belongs to it.
        AgentsCard {
            // AppPageAgentCard gets the page's state, the act helper and both read results, and
            // the call inside with uses it as receiver.
            with(AppPageAgentCard(agent, reach, model, api, act, canRemove, disconnectingState, links, detail, keys, readFailed)) {
                AgentsCard()
            }
        }
        // "What it's done" as a drill-in row opening this app's receipts.
        val agentId = agent.agentId?.takeIf { AgentsPlaceApi.isUuid(it) }
        if (agentId != null) {
            AgentsGroupLabel("What it's done")
            AgentsCard {
                Row(
                    Modifier.fillMaxWidth()
                        .heightIn(min = Tokens.Size.target)
                        .clickable(true, role = Role.Button, onClick = { links.openActivity(agentId) })
                        .semantics(true) {
                            // Both visible texts are joined into one description so the row is
                            // announced as a single button.
                            contentDescription = "What it's done. See its receipts"
                        },
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ChiefText("What it's done", ChiefType.small, reach.text)
                    ChiefText("See its receipts", ChiefType.small, reach.accentText)
                }
            }
        }
        AgentsFlowRow {
            // The pause and rename buttons, each shown only when the row allows that action.
            AppActions(
                agent, model, realAgent, act, api,
                openRename = { renaming = true },
            )
        }
        // For this device the page only explains where to sign out; canRemove is already false for
        // it.
        if (mine) {
            // The phone in use can't be signed out from here.
            ChiefText(
                "This is the phone you're using. Sign out of it from your account menu: " +
                    "signing it out here would keep it from signing in again.",
                ChiefType.small, reach.textMuted,
            )
        }
        // The paused note appears only for rows that can be paused here, matching the rule in
        // realAgent.
        if (realAgent && agent.paused) {
            ChiefText(
                "It's paused: it can't use Chief's tools or caps until you resume it. " +
                    "It stays signed in, and that sign-in can still reach Chief's core directly, " +
                    "for memory and messages. Disconnect cuts it off.",
                ChiefType.small, reach.textMuted,
            )
        }
    }

    if (renaming) {
        // The new name is saved through act, so the page reads the app again once the rename
        // finishes.
        AgentTextSheet(
            title = "Rename ${agent.name}",
            prompt = "What you call it, as this page and everyone else does. At most 80 characters.",
            initial = agent.name,
            limit = 80,
            actionTitle = "Save name",
            dismiss = { renaming = false },
            perform = { name ->
                act { model.renameConnection(api, agent, name) }
            },
        )
    }
    if (disconnecting) {
        // Only a REVOKE row counts as having given caps; then capsName is set and the dialog
        // offers to end them too.
        val chain = agent.actions.remove == RowRemove.REVOKE
        // The remove callback launches removeAgentRow directly, not through act, so no reread
        // follows it.
        RemoveDialog(
            title = "${removeWords(agent)} ${agent.name}?",
            words = AppWords.gone(agent.kind, chain),
            action = removeWords(agent),
            capsName = if (chain) agent.name else null,
            dismiss = { disconnecting = false },
            remove = { alsoCaps ->
                scope.launch { removeAgentRow(model, api, agent, alsoCaps) }
            },
        )
    }
}

/** The app's own actions: pause or resume it, and rename it. */
@Composable
private fun AppActions(
    agent: AgentRowView,
    model: AgentsModel,
    realAgent: Boolean,
    act: (suspend () -> Unit) -> Unit,
    api: ChiefApi,
    openRename: () -> Unit,
) {
    // The busy key is built from the lowercased ref, for example ref "AbC" gives "pause:abc"; the
    // pause button is disabled while that key is in the model's busy set.
    val busy = "pause:${agent.ref.lowercase()}" in model.busy
    if (realAgent) {
        ChiefButton({ act { toggleConnectionPaused(model, api, agent) } }, ButtonKind.SECONDARY, true, enabled = !busy) {
            ButtonText(if (agent.paused) "Resume" else "Pause")
        }
    }
    // Rename is not gated by the busy key, only by whether the row allows renaming.
    if (agent.actions.rename) {
        ChiefButton(openRename, ButtonKind.QUIET, true) { ButtonText("Rename") }
    }
}

// A thin full-width hairline between a card's rows.
@Composable
fun CardLine() {
    // Full width, hairline tall, filled with the theme's line color, so it reads as a divider.
    Box(
        Modifier.fillMaxWidth()
            .height(Tokens.Border.hairline)
            .background(Chief.colors.line),
    )
}

// Which of your connections an app can reach: the summary rows, the Limit
// picker, or the in-place step to widen it to all of them.
@Composable
internal fun Reach(
    target: String,
    name: String,
    grant: GrantKeys,
    word: String?,
    assumeAll: Boolean,
    asksFirst: Boolean?,
    keys: List<AgentKey>,
    model: AgentsModel,
    api: ChiefApi,
    act: (suspend () -> Unit) -> Unit,
    quietUnread: Boolean = false,
) {
    pre(target.isNotEmpty() && name.isNotEmpty()) { "whose grant" }
    val colors = Chief.colors
    // The step is remembered per target, so a different target starts again at the summary rows.
    var part by remember(target) { mutableStateOf(ReachPart.ROWS) }
    val allKey = AgentsModel.allConnectionsKey(target)
    // A held entry under the all-connections key adds an AllowedLine whose undo goes back through
    // HeldAllows.
    val held = HeldAllows.entry(allKey)
    // Unread grants fall back to the caller's answer, and to asking.
    val asks = if (grant.read) grant.asksFirst else asksFirst ?: true
    // Runs whenever heldUntilMs changes; the callback passes an empty act, which runs no change
    // and only rereads the page.
    LaunchedEffect(grant.heldUntilMs) {
        grant.heldUntilMs?.let { until ->
            model.showHeldAllConnections(api, target, name, until) { act {} }
        }
    }
    // A grant change for this target is already running.
    val busy = "grant:${target.lowercase()}" in model.busy
    when (part) {
        ReachPart.ROWS -> {
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                Row(
                    Modifier.fillMaxWidth()
                        .heightIn(min = Tokens.Size.target)
                        .clickable(!busy && grant.read, role = Role.Button, onClick = { part = ReachPart.LIMIT })
                        .semantics(true) {
                            contentDescription =
                                "Connections it can reach. " + AppPageWords.reach(grant, word) + ". Limit"
                        },
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        ChiefText("Connections it can reach", ChiefType.ui, colors.text)
                        ChiefText(
                            AppPageWords.reach(grant, word),
                            ChiefType.small,
                            if (if (grant.read) grant.all else assumeAll) colors.warning else colors.textSecondary,
                            maxLines = 3,
                        )
                    }
                    ChiefText(
                        "Limit \u203a", ChiefType.small,
                        if (grant.read) colors.accentText else colors.textMuted,
                    )
                }
                // The unread notice can be suppressed by the caller through quietUnread.
                if (!grant.read && !quietUnread) {
                    ChiefText(
                        "Chief couldn't read what it holds to now, so this can't be changed until it can.",
                        ChiefType.small, colors.textSecondary,
                    )
                }
                if (held != null) {
                    AllowedLine(held.effectiveAtMs, { HeldAllows.undo(allKey) }, label = "All your connections")
                }
                CardLine()
                AgentsSwitchRow(
                    "Ask you before giving anyone a cap",
                    "Sends a Waiting on you card first (recommended)",
                    asks,
                    !busy && grant.read,
                ) { ask -> act { reachGrantSwitch(model, api, target, name, ask) } }
            }
        }
        ReachPart.LIMIT -> {
            KeysPicker(
                name, grant, keys,
                cancel = { part = ReachPart.ROWS },
                choose = { choice ->
                    if (choice == AgentKeysChoice.All && !grant.all) {
                        part = ReachPart.WIDEN
                    } else {
                        part = ReachPart.ROWS
                        act { reachGrantChoice(model, api, target, name, choice) }
                    }
                },
            )
        }
        ReachPart.WIDEN -> {
            // Back returns to the rows; confirming gives all connections and passes an empty act
            // so the page is read again.
            AllConnectionsInPlace(
                name,
                { part = ReachPart.ROWS },
                { act { model.giveAllConnections(api, target, name) { act {} } } },
            )
        }
    }
}

// Picks all connections, or only the ticked ones among the usable keys.
@Composable
private fun KeysPicker(
    name: String,
    grant: GrantKeys,
    keys: List<AgentKey>,
    cancel: () -> Unit,
    choose: (AgentKeysChoice) -> Unit,
) {
    pre(name.isNotEmpty()) { "whose keys" }
    var all by remember { mutableStateOf(grant.all) }
    // A key counts as usable only with an id and with enabled not false, so a key whose enabled is
    // null still counts.
    val usable = keys.filter { it.keyId != null && it.enabled != false }
    // The ticks reset when the usable count changes; for an all grant every usable id starts
    // ticked, so switching to "Only" begins with all of them ticked.
    var picked by remember(usable.size) {
        mutableStateOf(if (grant.all) usable.mapNotNull { it.keyId }.toSet() else grant.ids)
    }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefButton(cancel, ButtonKind.QUIET, true) {
            ChiefText("\u2039 Back", ChiefType.small, Chief.colors.accentText)
        }
        ChiefText(
            "Connections it can reach", ChiefType.uiStrong, Chief.colors.text,
            Modifier.semantics { heading() },
        )
        AgentsMenuChoice(
            "Connections",
            listOf(
                "All your connections, now and later" to true,
                "Only the ones ticked" to false,
            ),
            all,
        ) { all = it }
        if (!all) {
            for (key in usable) {
                val id = key.keyId ?: continue
                AgentsSwitchRow(key.title, null, id in picked) { on ->
                    picked = if (on) picked + id else picked - id
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            // At most 50 ticked connections are sent.
            ChiefButton(
                { choose(if (all) AgentKeysChoice.All else AgentKeysChoice.Only(picked.sorted().take(50))) },
                ButtonKind.PRIMARY,
                true,
                enabled = all || picked.size <= 50,
            ) {
                ChiefText("Save", ChiefType.small, Chief.colors.text)
            }
        }
    }
}

// Asks before removing, optionally ending the caps it gave too.
@Composable
fun RemoveDialog(
    title: String,
    words: String,
    action: String,
    capsName: String?,
    dismiss: () -> Unit,
    remove: (Boolean) -> Unit,
) {
    pre(title.isNotEmpty() && words.isNotEmpty() && action.isNotEmpty()) { "a question, what it does, and its button" }
    val reach = Chief.colors
    // The switch starts off each time the dialog is composed, so ending caps is always opt-in.
    val alsoCaps = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = {
                dismiss()
                remove(alsoCaps.value)
            }) { ChiefText(action, ChiefType.uiStrong, reach.danger) }
        },
        dismissButton = {
            TextButton(onClick = dismiss) { ChiefText("Cancel", ChiefType.ui, reach.textSecondary) }
        },
        title = { ChiefText(title, ChiefType.subheading, reach.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                ChiefText(words, ChiefType.small, reach.textSecondary)
                // Only a row that gave caps offers to end them too.
                capsName?.let { name ->
                    AgentsSwitchRow("Also end the caps $name gave", null, alsoCaps.value) { alsoCaps.value = it }
                }
            }
        },
        containerColor = reach.surface,
    )
}

/**
 * A phone row reads as signing out and every other kind as disconnecting; the same words serve as
 * the dialog title's verb and its button.
 */
internal fun removeWords(a: AgentRowView): String =
    if (a.kind == RowKind.PHONE) "Sign out" else "Disconnect"
