/*
 * Builds the Compose screens for adding an agent in the Agents place: a tab row, the page for
 * bringing an app or other agent, the page for agents already run elsewhere, copy blocks, the view
 * of a freshly issued code, the connect form with its connections chooser, and the allow sheet.
 * All of them read and change one shared AgentsModel: its page stack (push, pop, replaceTop,
 * movedOn), its busy set, its notice, its issued connection and its connect addresses. WaitingLine
 * polls the server for a new computer or app, with pauses that double each time, and only while
 * the screen is started; once something appears it reloads the model and moves on. ConnectForm and
 * AllowAgentSheet build a request only when their inputs pass length checks, then hand it to the
 * model in a coroutine. openInApp sorts a link into an Agents page, another path of this Chief, or
 * an https address for the browser.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AddAgentApi
import ai.selrira.chief.client.places.AgentAllowDecision
import ai.selrira.chief.client.places.AgentConnectRequest
import ai.selrira.chief.client.places.AgentConnection
import ai.selrira.chief.client.places.AgentKey
import ai.selrira.chief.client.places.AgentKeysChoice
import ai.selrira.chief.client.places.AgentRegistrationLink
import ai.selrira.chief.client.places.AgentWaitingRow
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.waitingFor
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.keepGoing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceIconView
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Radius
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.chiefCard

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Entry for links and codes: no capitals, no autocorrect, a URI keyboard. */
private val plainEntry = KeyboardOptions(
    capitalization = KeyboardCapitalization.None,
    autoCorrectEnabled = false,
    keyboardType = KeyboardType.Uri,
)

/** The ways to add an agent. */
val addWays: List<AddWay> = listOf(
    AddWay(
        ChiefIcon.LAPTOP,
        AgentsRoute.Where(),
        "Your computer",
        "Chief can then work with your files, using your own Claude Code or Codex. " +
            "It answers before Chief in the cloud does.",
    ),
    AddWay(
        ChiefIcon.LINK,
        AgentsRoute.AddApp(),
        "An app or another agent",
        "Claude, ChatGPT or any agent you use. It can then use your memory " +
            "and connections, as far as you allow it.",
    ),
    AddWay(
        ChiefIcon.AGENT,
        AgentsRoute.Add,
        "Agents you already run",
        "Hermes, OpenClaw or another agent system, on a server or in its cloud. " +
            "Each of its agents joins Chief as one of yours, and you choose what each may reach.",
    ),
)

/** A row of tabs, each a key and its label; [current] is the chosen key. */
@Composable
fun AddTabs(
    tabs: List<Pair<String, String>>,
    current: String,
    choose: (String) -> Unit,
) {
    // The caller must pass a current key that is one of the tab keys; this is checked again on
    // every recomposition.
    pre(tabs.any { it.first == current }) { "the current tab is one of them" }
    val t = Chief.colors
    // The row scrolls sideways rather than wrapping, so tabs of any count or width stay on one
    // line.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Space.S1),
        verticalAlignment = Alignment.Top,
    ) {
        // Clicking a tab only hands its key to choose; the highlight moves only when the caller
        // passes a new current.
        for ((ident, name) in tabs) {
            // A tab is highlighted by its key, so two tabs that share a key would both show as
            // chosen.
            val on = ident == current
            Box(
                Modifier
                    .heightIn(min = Size.Target)
                    .background(if (on) t.subtle else t.bg, RoundedCornerShape(Radius.md))
                    .clickable(role = Role.Tab) { choose(ident) }
                    .padding(horizontal = Space.S3),
                contentAlignment = Alignment.Center,
            ) {
                ChiefText(name, ChiefType.compact, if (on) t.text else t.textSecondary, maxLines = 1)
            }
        }
    }
}

/** Bring an app or agent of your own, each kind on its own tab. */
@Composable
fun AddAppPage(model: AgentsModel, api: ChiefApi, page: String?) {
    val t = Chief.colors
    // With no connect addresses in the model, the connector address and the front door address are
    // both null.
    val connectorUrl = model.connectAddresses?.connectorUrl
    val frontDoor = model.connectAddresses?.frontDoorUrl
    val me = LocalShellAccount.current?.person?.email
    // Without a chosen tab, Claude when there is a connector address, otherwise any other agent.
    val tab = page ?: if (connectorUrl != null) "claude" else "other"
    // This is kept as a state object rather than a delegated value so that the card body and the
    // sheet's dismiss share one flag; the sheet shows while it is true.
    val allow = remember { mutableStateOf(false) }
    val openLink = LocalUriHandler.current

    AgentsSubPage(
        "Add an app or another agent", backLabel = "Add", back = { model.pop() },
    ) {
        // Choosing a tab replaces the top route instead of pushing one, so going back skips
        // earlier tabs and returns straight to the page below.
        AddTabs(
            listOf(
                "claude" to "Claude",
                "chatgpt" to "ChatGPT",
                "gemini" to "Gemini",
                "other" to "Any other agent",
                "terminal" to "A terminal",
            ),
            current = tab,
        ) { model.replaceTop(AgentsRoute.AddApp(it)) }

        AgentsCard {
            // AddAppCardBody returns a function, which is applied at once to the card's own scope
            // so that its content lands inside this card.
            AddAppCardBody(
                tab, t, frontDoor, model, api, connectorUrl, openLink, me.orEmpty(), allow,
            )(this)
        }

        // Without an appeared callback, the waiting line moves the page on to the app that
        // appeared.
        WaitingLine(
            model, api, "app",
            "Waiting for it to connect",
            "It appears here as soon as you've signed in, and this page moves on to it.",
        )
    }

    // The allow sheet sits over this page.
    if (allow.value) AllowAgentSheet(model, api) { allow.value = false }
}

/** "Agents you already run": the add-agent flow inside this place. */
@Composable
fun AddPage(model: AgentsModel, api: ChiefApi, links: AgentsLinks) {
    val openLink = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // The add-agent client is rebuilt only when api changes, not on every recomposition.
    val addApi = remember(api) { AddAgentApi(api.tools) }
    // The back label names the page beneath this one. For example, pages ending [AddJob, Add] drop
    // Add, find AddJob last and give "New agent"; any other page beneath gives "Agents".
    val back = if (model.pages.dropLast(1).lastOrNull() is AgentsRoute.AddJob) "New agent" else "Agents"

    AgentsSubPage(
        "Connect an agent you already have", backLabel = back, back = { model.pop() },
    ) {
        // The flow starts from the choices kept in model.addKept and hands its choices back
        // through AddPageKeepAdd; its level steps are ignored and it offers no way to make a new
        // agent.
        AddAgentFlow(
            addApi,
            null,
            doors = AddAgentDoors(
                levelSteps = { _, _ -> },
                makeNew = null,
                openReview = { url -> model.push(AgentsRoute.SetupReview(url)) },
                open = { url ->
                    openInApp(url, api.server.origin, model, links.openLink) { openLink.openUri(it) }
                },
                // What was added opens once the list is read again.
                done = { agent -> scope.launch { loadAndOpenAgent(model, api, agent) } },
            ),
            initialChoices = model.addKept,
            keep = AddPageKeepAdd(model),
        )
    }
}

/** Text you can select, with a button that copies it. */
@Composable
fun CopyBlock(text: String) {
    // Copying an empty block is refused by precondition.
    pre(text.isNotEmpty()) { "something to copy" }
    val t = Chief.colors
    val clipboard = LocalClipboardManager.current
    // The copied flag is keyed on the text, so new text resets the button to "Copy" until it is
    // copied.
    var copied by remember(text) { mutableStateOf(false) }
    SelectionContainer {
        ChiefText(
            text, ChiefType.mono, t.text,
            Modifier
                .fillMaxWidth()
                .background(t.bg, RoundedCornerShape(Radius.md))
                .padding(Space.S3),
        )
    }
    // The button copies the whole text, whatever part of it is selected above.
    ChiefButton({ clipboard.setText(AnnotatedString(text)); copied = true }, ButtonKind.SECONDARY, true) {
        PlaceIconView(
            PlaceIcon.of(if (copied) ChiefIcon.CHECK else ChiefIcon.COPY),
            LocalContentColor.current, Size.IconSmall,
        )
        ButtonText(if (copied) "Copied" else "Copy")
    }
}

/** A freshly connected agent: the line its machine signs in with, and when the code runs out. */
@Composable
internal fun IssuedView(model: AgentsModel, issued: AgentConnection) {
    val t = Chief.colors
    val clipboard = LocalClipboardManager.current
    // Once the command is copied, the button keeps showing "Copied" for as long as this view stays
    // composed.
    var copied by remember { mutableStateOf(false) }
    // The setup line from the server, or else the login command with the code.
    val command = issued.setup ?: "chief login --code ${issued.code}"

    // The note, the command, its copy button, the optional MCP and expiry lines and any failure
    // notice stack in one column, with Done at the bottom.
    Column(verticalArrangement = Arrangement.spacedBy(Space.S4)) {
        AgentsNote(
            AgentsNoteTone.OK, PlaceIcon.of(ChiefIcon.CHECK),
            "${issued.agent.name} is ready. On the machine where it runs, sign Chief in as it within " +
                "five minutes; the code works once, and Chief never shows it again.",
        )

        SelectionContainer { ChiefText(command, ChiefType.mono, t.text) }
        ChiefButton({ clipboard.setText(AnnotatedString(command)); copied = true }, ButtonKind.SECONDARY, true) {
            PlaceIconView(
                PlaceIcon.of(if (copied) ChiefIcon.CHECK else ChiefIcon.COPY),
                LocalContentColor.current, Size.IconSmall,
            )
            ButtonText(if (copied) "Copied" else "Copy")
        }
        // The MCP line appears only when the connection carries an endpoint.
        issued.mcpUrl?.let {
            ChiefText(
                "Its MCP endpoint is $it; chief mcp serves it to the harness, keeping its token fresh.",
                ChiefType.small, t.textSecondary,
            )
        }
        // The expiry line appears only when the server gave an expiry time.
        issued.expires?.let {
            ChiefText("The code works until ${AgentsWords.time(it)}.", ChiefType.small, t.textSecondary)
        }

        (model.notice?.takeIf { !it.ok })?.let {
            // Only a notice that reports failure is shown; a successful one is left out here.
            AgentsNote(AgentsNoteTone.BAD, PlaceIcon.of(ChiefIcon.ALERT), it.words)
        }

        Row {
            Spacer(Modifier.weight(1f))
            // Done is the only way out of this view and leaves it to model.forgetIssued.
            ChiefButton({ model.forgetIssued() }, ButtonKind.PRIMARY, true) { ButtonText("Done") }
        }
    }
}

/**
 * A line that waits for a computer or an app to appear, and moves on to it once it has.
 * It only looks while the screen is at least started.
 */
@Composable
fun WaitingLine(
    model: AgentsModel, api: ChiefApi, what: String, title: String, words: String,
    /** Called once it appears; without it, the page moves on to what appeared. */
    appeared: (() -> Unit)? = null,
) {
    // The line waits only for a "computer" or an "app", and needs a title and words to show.
    pre((what == "computer" || what == "app") && title.isNotEmpty() && words.isNotEmpty()) {
        "what it waits for"
    }
    val t = Chief.colors
    // Bumped by "look again", which starts the wait over.
    var recheck by remember { mutableStateOf(0) }
    // stopped marks that the model judged the wait long enough without finding anything.
    var stopped by remember { mutableStateOf(false) }
    // tooOld is set once the server does not know the waiting tool; it is not cleared by the
    // effect, so "look again" is never offered after it.
    var tooOld by remember { mutableStateOf(false) }

    val viewed by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // seen is true in the STARTED and RESUMED states. Because it is a key of the effect, going to
    // the background cancels the wait, and coming back starts it over with a new clock and the
    // first pause.
    val seen = viewed.isAtLeast(Lifecycle.State.STARTED)
    // While an issued code is on show, there is nothing to look for yet.
    val codeWaits = what == "app" && model.issued != null

    // A bump of recheck, a change in visibility or a change in the issued code each cancel the
    // running wait and start a new one.
    LaunchedEffect(recheck, seen, codeWaits) {
        if (!seen || codeWaits) return@LaunchedEffect
        // A new wait clears the earlier stop, so the dot turns back to the accent colour.
        stopped = false

        // The rows waiting to appear; an unknown tool means the server is too old to say.
        suspend fun look(): List<AgentWaitingRow>? =
            when (val read = placeAttempt { api.agentsPlace.waitingFor(what) }) {
                is PlaceRead.Got -> read.got
                is PlaceRead.Failed -> {
                    // Any other failure also gives null, and the loop treats it as nothing found
                    // yet and keeps waiting.
                    if (read.error.code == ChiefError.Code.UNKNOWN_TOOL) tooOld = true
                    null
                }
            }

        // Elapsed time comes from nanoTime, which is unaffected by changes to the wall clock.
        val started = System.nanoTime()
        // The pause doubles after each empty look, so looks happen at about 0, 4, 12, 28 and 60
        // seconds, until the model says it has waited long enough.
        var pause = 4_000L
        var found: AgentWaitingRow? = null
        keepGoing {
            while (found == null && !tooOld) {
                // Only the first waiting row is taken, whatever the number returned.
                found = look()?.firstOrNull()
                if (found != null || tooOld) break
                // The limit is checked after each empty look and before sleeping, so the last look
                // always comes just before the stop.
                if (model.waitedLongEnough(what, System.nanoTime() - started)) {
                    stopped = true
                    break
                }
                delay(pause)
                pause *= 2
            }
        }
        // When nothing was found, because the wait stopped or the server is too old, the page
        // stays where it is.
        val row = found ?: return@LaunchedEffect
        // The model is reloaded before moving on, so the route for the new row is worked out from
        // what was read again.
        model.load(api)
        if (appeared != null) {
            // With a callback the model is told to move on nowhere, and the callback decides what
            // comes next.
            model.movedOn(null)
            appeared()
        } else {
            // The row's path is turned into a route when the model knows it; otherwise the app
            // page for the row's ref is opened.
            model.movedOn(model.routeOf(row.path) ?: AgentsRoute.App(row.ref))
        }
    }

    Row(
        Modifier.fillMaxWidth().chiefCard(t).padding(Space.S4).semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.S3),
    ) {
        // The dot shows the accent colour while the wait is live, and the muted colour once it has
        // stopped or cannot run.
        Box(
            Modifier.size(10.dp)
                .background(if (!stopped && !tooOld) t.accent else t.textMuted, CircleShape),
        )
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(title, ChiefType.compact, t.text)
            ChiefText(
                when {
                    tooOld -> "Watching for it here needs a newer Chief. Finish the steps above, then " +
                        "look for it on Agents."
                    stopped -> "It hasn't appeared yet. Finish the steps above, then look again."
                    else -> words
                },
                ChiefType.small, t.textSecondary,
            )
            if (stopped && !tooOld) {
                // Bumping recheck restarts the effect, which clears stopped and looks again at
                // once.
                ChiefButton({ recheck += 1 }, ButtonKind.SECONDARY, true) { ButtonText("Look again") }
            }
        }
    }
}

/** The form that connects an agent of your own and issues the code its machine signs in with. */
@Composable
internal fun ConnectForm(model: AgentsModel, api: ChiefApi) {
    val t = Chief.colors

    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // New agents default to all connections; ticked ones matter only after switching to "only".
    var allKeys by remember { mutableStateOf(true) }
    var chosen by remember { mutableStateOf(emptySet<String>()) }
    var escalate by remember { mutableStateOf(false) }
    // The default asks you each time before a cap is handed out.
    var confirms by remember { mutableStateOf(true) }
    // Only a name of 1 to 80 characters, and at most 50 chosen connections, make a request.
    val pick = name.trim()
    // The request is null when the trimmed name is empty or longer than 80 characters, or when
    // "only" is chosen with more than 50 ticks; with all keys the ticks are not counted. Ticked
    // ids are sorted so that the same set always gives the same list.
    val request: AgentConnectRequest? =
        if (pick.isNotEmpty() && pick.length <= 80 && (allKeys || chosen.size <= 50))
            AgentConnectRequest(
                pick,
                if (allKeys) AgentKeysChoice.All else AgentKeysChoice.Only(chosen.sorted()),
                escalate,
            )
        else null
    // The form counts as busy while the model's busy set holds "connect", which disables the
    // button.
    val working = "connect" in model.busy

    Column(verticalArrangement = Arrangement.spacedBy(Space.S4)) {
        FormSection("Its name") {
            ChiefField(
                name, { name = it }, placeholder = "Claude Code on my laptop",
                modifier = Modifier.fillMaxWidth(),
            )
            ChiefText(
                "Chief makes it one of your agents, and a code its machine signs in " +
                    "with: chief login --code.",
                ChiefType.small, t.textSecondary,
            )
        }
        // Each switch adds or removes its key id in the chosen set.
        AgentKeysChooser(api, allKeys, chosen, "Only the ones ticked", { allKeys = it }) { id, on ->
            chosen = if (on) chosen + id else chosen - id
        }
        FormSection("What else it may do") {
            AgentsSwitchRow(
                "It may connect new accounts and MCP servers",
                "You finish any sign-in. Only an admin of this org can give this.",
                escalate) { escalate = it }
            ChiefText("Before it hands out a cap", ChiefType.compact, t.text)
            AgentsSegmented(
                listOf("Ask me each time" to true, "Let it, within this grant" to false),
                confirms) { confirms = it }
        }
        (model.notice?.takeIf { !it.ok })?.let {
            // The failure is selectable, so its words can be copied.
            SelectionContainer { ChiefText(it.words, ChiefType.small, t.danger) }
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.S2)) {
            Spacer(Modifier.weight(1f))
            ChiefButton(
                {
                    // A click while the request is null does nothing; the button is disabled in
                    // that case anyway.
                    request?.let {
                        // confirms travels beside the request, not inside it. This form leaves as the code
                        // shows, so the approval after it must not go with it.
                        scope.launch { withContext(NonCancellable) { model.connect(it, confirms, api) } }
                    }
                },
                ButtonKind.PRIMARY, true,
                enabled = request != null && !working,
            ) {
                ButtonText(if (working) "Connecting…" else "Connect")
            }
        }
    }
}

/** Which of your connections an agent may use: all of them, or only the ones ticked. */
@Composable
private fun AgentKeysChooser(
    api: ChiefApi,
    all: Boolean,
    ticked: Set<String>,
    someWords: String,
    choose: (Boolean) -> Unit,
    tick: (String, Boolean) -> Unit,
) {
    pre(someWords.isNotEmpty()) { "the choice of some keys in words" }
    val t = Chief.colors
    // Keys start empty, so no switch rows show until the first read succeeds.
    var keys by remember { mutableStateOf(emptyList<AgentKey>()) }
    var failure by remember { mutableStateOf<ChiefError?>(null) }

    // The connections are read again whenever the server changes.
    LaunchedEffect(api.server) {
        // A read that throws is shown as gone wrong while the view is still there.
        val read = try {
            // The catch below never yields a value: every path through it rethrows, so read is
            // only ever a PlaceRead.
            placeAttempt { api.agentsPlace.keys() }
        } catch (e: Throwable) {
            try {
                // When Boundary.fails accepts the error, the failure is shown, but only while the
                // effect is still active; the error is then thrown on.
                if (Boundary.fails(e)) {
                    try {
                        if (coroutineContext.isActive) failure = ChiefError.wentWrong()
                    } catch (inner: Throwable) {
                        // An error raised while setting the failure is swallowed only when
                        // Boundary.contains accepts it.
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw e
            } catch (cancelled: CancellationException) {
                if (coroutineContext.isActive) {
                    try {
                        failure = ChiefError.wentWrong()
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancelled
            }
        }
        when (read) {
            is PlaceRead.Got -> {
                keys = read.got
                // A successful read clears any earlier failure.
                failure = null
            }
            is PlaceRead.Failed -> failure = read.error
        }
    }

    FormSection("Connections it may use") {
        AgentsMenuChoice(
            "Connections",
            listOf("All your connections, now and later" to true, someWords to false),
            all,
        ) { choose(it) }
        if (!all) {
            // Keys without an id are left out, and so are those marked disabled; a key with no
            // enabled value counts as enabled.
            for (key in keys.filter { it.keyId != null && it.enabled != false }) {
                // The filter has already dropped null ids; this line only binds a non-null local.
                val keyId = key.keyId ?: continue
                AgentsSwitchRow(key.title, keyAccount(key), keyId in ticked) { tick(keyId, it) }
            }
            // Both the key list and the failure line show only under the "only" choice.
            failure?.let {
                ChiefText("Your connections couldn't be read. " + it.message, ChiefType.small, t.danger)
            }
        }
    }
}

/** The account or service a key belongs to, when it says more than its title. */
private fun keyAccount(key: AgentKey): String? {
    // The account is used when present, and the service otherwise, trimmed. For example, no
    // account, the service " Mail " and the title "Work" give "Mail".
    val account = (key.account ?: key.service)?.trim() ?: return null
    // The subtitle is dropped when it is empty or only repeats the title.
    return account.takeIf { it.isNotEmpty() && it != key.title }
}

/** The sheet that allows an agent, by the link and the code it gave you. */
@Composable
private fun AllowAgentSheet(model: AgentsModel, api: ChiefApi, dismiss: () -> Unit) {
    val t = Chief.colors
    val scope = rememberCoroutineScope()

    var link by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Unlike the connect form, this sheet starts with "only" and no ticks, so an agent allowed
    // without choosing gets an empty Only list.
    var allKeys by remember { mutableStateOf(false) }
    var chosen by remember { mutableStateOf(emptySet<String>()) }
    var escalate by remember { mutableStateOf(false) }
    var confirms by remember { mutableStateOf(true) }
    // choosing swaps the sheet's content for the chooser; the other state here survives the swap
    // because it is remembered above both views.
    var choosing by remember { mutableStateOf(false) }

    // registration is null when the link yields no id. Both decision buttons then stay disabled,
    // and any non-empty link shows the error line.
    val registration = AgentRegistrationLink.registrationId(link)
    // The code is trimmed, so spaces around it neither count nor get sent.
    val given = code.trim()

    val working = "allow" in model.busy

    // Allowing needs a code of 1 to 40 characters; refusing needs only the link.
    val decide: (Boolean) -> Unit = { yes ->
        if (registration != null && (!yes || given.length in 1..40)) {
            val keys = if (allKeys) AgentKeysChoice.All else AgentKeysChoice.Only(chosen.sorted())
            // On refusal the code and keys are sent as null, while escalate and confirms are sent
            // either way.
            val decision = AgentAllowDecision(
                registration, yes, if (yes) given else null, if (yes) keys else null, escalate, confirms,
            )
            // The decision runs in the sheet's scope, and dismiss is handed along with it.
            scope.launch { allowAgentSheetDecide(model, decision, api, dismiss) }
        }
    }

    AgentsSheet(dismiss) {
        // While choosing, the sheet shows the chooser and two switches, and the early return skips
        // the main form.
        if (choosing) {
            ChiefButton({ choosing = false }, ButtonKind.QUIET, true) { ButtonText("Back") }
            AgentKeysChooser(
                api, allKeys, chosen,
                "Only the ones you tick (none if you tick none)", { allKeys = it },
            ) { id, on -> chosen = if (on) chosen + id else chosen - id }
            AgentsSwitchRow(
                "Ask you before giving anyone a cap",
                "Sends a Waiting on you card first (recommended)",
                confirms) { confirms = it }
            AgentsSwitchRow(
                "It may connect new accounts and MCP servers",
                "You finish any sign-in.",
                escalate) { escalate = it }
            return@AgentsSheet
        }

        // The header's Cancel closes the sheet without sending any decision.
        AgentsSheetHeader("◆ Waiting on you", "Cancel", dismiss)
        ChiefText("Let your agent connect to your Chief?", ChiefType.subheading, t.text)
        // The second sentence follows the confirms switch, so the text always matches the current
        // choice.
        ChiefText(
            "Can read your memory and use the connections you choose. " +
                (if (confirms) "Asks you before giving anyone a cap."
                else "Gives out caps without asking, within what it may use."),
            ChiefType.small, t.textSecondary,
        )

        ChiefField(
            value = link,
            onValueChange = { link = it },
            placeholder = "The link your agent gave you",
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = plainEntry,
            label = "The link your agent gave you",
        )
        // The error shows only for typed text that is not an allow link; an empty field shows
        // nothing.
        if (link.isNotEmpty() && registration == null) {
            ChiefText(
                "This is not a link to allow an agent. It looks like …/agents/allow/….",
                ChiefType.small, t.danger,
            )
        }

        ChiefField(
            value = code,
            onValueChange = { code = it },
            placeholder = "ABCD-EFGH",
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = plainEntry.copy(capitalization = KeyboardCapitalization.Characters),
            label = "Code your agent shows",
        )
        ChiefText(
            "Only allow an agent you are setting up yourself, right now.",
            ChiefType.small, t.warning,
        )
        (model.notice?.takeIf { !it.ok })?.let {
            SelectionContainer { ChiefText(it.words, ChiefType.small, t.danger) }
        }

        AgentsFlowRow {
            ChiefButton({ choosing = true }, ButtonKind.QUIET, true) { ButtonText("Choose what it may use") }
            // Refusing needs only a valid link and no work in progress.
            ChiefButton(
                { decide(false) }, ButtonKind.SECONDARY, true,
                enabled = registration != null && !working,
            ) { ButtonText("Don't allow") }
            // Allowing also needs a code, but its length is checked only inside decide.
            ChiefButton(
                { decide(true) }, ButtonKind.PRIMARY, true,
                enabled = registration != null && given.isNotEmpty() && !working,
            ) { ButtonText(if (working) "Allowing…" else "Allow") }
        }
    }
}

/**
 * Opens a link: an Agents path of this Chief as a page here, another path of this Chief through
 * [openLink], and any other https address in the browser.
 */
fun openInApp(
    url: String, origin: String, model: AgentsModel,
    openLink: (String) -> Unit, browse: (String) -> Unit,
) {
    // The origin must be given, so that a path can be joined back to it.
    pre(origin.isNotEmpty()) { "this Chief's own address" }
    // A trailing slash on the origin is trimmed, so origins with and without one match the same
    // links.
    val origin = origin.trimEnd('/')
    // A path on this Chief, whether given alone or with its origin.
    val ours = when {
        // A leading "//" is excluded because such an address names its own host and is not a path
        // of this Chief.
        url.startsWith("/") && !url.startsWith("//") -> url
        // A full address on this origin becomes its path; for example, the origin followed by
        // "/settings" gives "/settings".
        url.startsWith("$origin/") -> url.removePrefix(origin)
        else -> null
    }
    // Only "/agents" itself, a path under it, or one with a query counts as ours; "/agentsx" does
    // not.
    val mine = ours != null && (ours == "/agents" || ours.startsWith("/agents/") ||
        ours.startsWith("/agents?"))
    // Anything that is neither a path of this Chief nor an https address is ignored.
    when {
        // A path with a known route is pushed as a page; otherwise the model opens the path
        // itself.
        mine -> model.routeOf(ours!!)
            ?.let { model.push(it) } ?: model.openPath(ours!!)
        // Other paths of this Chief are handed on as full addresses, with the origin put back in
        // front.
        ours != null -> openLink("$origin$ours")
        else -> if (url.startsWith("https://")) browse(url)
    }
}
