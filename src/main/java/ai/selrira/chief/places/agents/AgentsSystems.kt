/*
 * Compose pages and rows for agent systems: adding one on this computer or on a server, choosing
 * which of its agents join, connecting one agent with a code, and listing agents with their menus.
 * The done, connect and join pages look up their system in AgentsModel by keyId and show
 * SystemGone when it is missing, so each page copes with a system that is gone or not read yet.
 * Navigation goes through model.push, pop, replaceTop and movedOn. Slow work runs in a remembered
 * coroutine scope, and buttons are disabled while keys such as "system:<keyId>", "system:add" or
 * "system:look" are in model.busy. Removing an agent goes through model.holds under the reference
 * from systemAgentRef, and systemAgentsListed drops every agent a hold hides.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSystemLevel
import ai.selrira.chief.client.places.AgentSystemWords
import ai.selrira.chief.client.places.ServerAdd
import ai.selrira.chief.client.places.agentSystems
import ai.selrira.chief.client.places.SetupNeeded
import ai.selrira.chief.client.places.SystemAgent
import ai.selrira.chief.client.places.SystemAgentChoice
import ai.selrira.chief.client.places.SystemConnectCode
import ai.selrira.chief.client.places.SystemKey
import ai.selrira.chief.client.places.SystemSetup
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceGlyph
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceIconView
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.NeedsYou
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * A phone keyboard on every agent box named to adopt or manage: no
 * autocapitalize (a server name is not a sentence), no corrections, no
 * predictions under a field that takes addresses, agent names, and profile
 * names.
 */
val plainField =
    KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        autoCorrectEnabled = false,
        keyboardType = KeyboardType.Uri,
    )

/** Profile names in Hermes's rule: letters, digits, dash, underscore. */
val PROFILE = Regex("^[a-z0-9][a-z0-9_-]{0,63}\$")

/** The size of an agent's face in its row. */
val AGENT_FACE = 36.dp

/**
 * One agent of a system in the agents list. A joined agent gets a menu to
 * open it, rename it, connect it, pause or resume it, and remove it;
 * removing is held so it can be undone.
 */
@Composable
fun SystemAgentRow(
    key: SystemKey,
    agent: SystemAgent,
    model: AgentsModel,
    api: ChiefApi,
    rename: () -> Unit,
) {
    // The agent must be one of this key's agents, matched by name, so the menu actions below act
    // on the system the agent really belongs to.
    pre(key.agents.any { it.name == agent.name }) { "one of the key's own agents" }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // Busy is checked per system, not per agent. While any work on this system runs, Rename,
    // Pause/Resume and Remove are disabled on every one of its rows, but Open and Connect stay
    // enabled.
    val busy = "system:${key.keyId}" in model.busy
    val words = AgentSystemWords
    val line = words.listLine(key, agent)
    // Both a tap on the row and the Open menu item lead to the join page for the whole system, not
    // to a page for this one agent.
    val open = { model.push(AgentsRoute.SystemJoin(key.keyId)) }
    // Built in a fixed order: Open, then Rename and Connect when the agent allows them, then Pause
    // or Resume, then Remove. A joined agent gets three to five items.
    val menu: List<MenuAction> =
        if (!agent.joined) {
            // An agent that hasn't joined has no menu. Tapping the row, which goes to the join
            // page, is its only action.
            emptyList()
        } else {
            // listOfNotNull drops the Rename and Connect entries that came out null because the
            // agent doesn't rename or connect.
            listOfNotNull(
                MenuAction("Open", perform = open),
                if (agent.renames) MenuAction("Rename", enabled = !busy, perform = rename) else null,
                if (agent.connects) {
                        // This item has no enabled flag, so it stays usable while the system is
                        // busy. It opens the connect page for this agent by name.
                        MenuAction("Connect it to your Chief") {
                            model.push(AgentsRoute.SystemConnect(key.keyId, agent.name))
                        }
                    } else {
                        // Null here is removed by listOfNotNull, so an agent that doesn't connect
                        // has no greyed-out item, only a shorter menu.
                        null
                    },
                MenuAction(
                    title = if (agent.paused) "Resume" else "Pause",
                    enabled = !busy,
                ) { scope.launch { toggleSystemAgentPaused(model, api, key, agent) } },
                MenuAction("Remove", danger = true, enabled = !busy) {
                    // Remove does not call removeSystemAgent directly. It passes that call to the
                    // hold together with the agent's reference, so systemAgentsListed hides the
                    // row while the hold stands.
                    model.holds.hold(
                        words = "Removed ${agent.shownName}",
                        refs = listOf(systemAgentRef(key, agent)),
                    ) { removeSystemAgent(model, api, key, agent) }
                },
            )
        }
    // A warning note exists only for a joined agent that has channels. It is worded with whatever
    // level the model reports for SPACE, so an unjoined agent, or one with no channels, gets only
    // its list line.
    val note = if (!agent.joined || agent.channels.isEmpty()) null else words.outsideWarning(agent.shownName, agent.channels, model.systemLevel(
        AgentSystemLevel.SPACE))
    // If there is no shell account or person, a placeholder face stands in, so AgentFace always
    // gets a face to draw.
    val me = LocalShellAccount.current?.person?.face ?: FacePerson("You", null, true)
    // The paused status shows only when the agent is both joined and paused. A paused flag on an
    // agent that hasn't joined shows nothing.
    PageRow(
        title = agent.shownName,
        status = if (agent.joined && agent.paused) ChiefStatus.PAUSED else null,
        leading = { AgentFace(AgentMark.of(false, agent.agentId, agent.shownName), me, AGENT_FACE) },
        menu = menu,
        // A row has one secondary line: the note, when there is one, goes under the words in it.
        subtitle = if (note == null) line else null,
        secondary = note?.let { {
            // With a note, subtitle is null and this block draws the list line first and the note
            // under it, keeping the row to one secondary area.
            ChiefText(line, ChiefType.small, colors.textSecondary)
            ChiefText(it, ChiefType.small, colors.textSecondary)
        } },
        action = { PlaceIconView(PlaceIcon.of(ChiefIcon.CHEVRON), colors.textMuted, Tokens.Size.iconSmall) },
        onClick = open,
    )
}

/**
 * The page after agents join a system: how many joined, and where to make
 * caps on them.
 */
@Composable
fun SystemDonePage(
    model: AgentsModel,
    keyId: String,
) {
    val colors = Chief.colors
    val openPlace = LocalOpenPlace.current
    // The key may be null when the system is gone or not loaded. Then joined is empty and the
    // header is null, and the content below shows SystemGone.
    val key = model.systemKey(keyId)
    val joined = key?.agents?.filter { it.joined } ?: emptyList()
    // The header counts joined agents and adds a plural s. One joined agent gives "1 agent joined
    // Chief as yours.", three give "3 agents …". Zero gives no header at all.
    val head: String? =
        when {
            joined.isEmpty() -> null
            else -> "${joined.size} agent${if (joined.size == 1) "" else "s"} joined Chief as yours."
        }
    // The back arrow and the "Keep setting up" button both call movedOn(null), so there is one way
    // out of this page.
    AgentsSubPage("Done", head, "Agents", back = { model.movedOn(null) }) {
        if (key == null) {
            // After SystemGone the content lambda returns early, so none of the lines below, which
            // need key.name, are drawn.
            SystemGone(model)
            return@AgentsSubPage
        }
        if (joined.isNotEmpty()) {
            // Each joined agent gets its name and its profile line. Agents that stayed out are not
            // listed.
            ManageList(joined) { agent ->
                ChiefText(agent.shownName, ChiefType.uiStrong, Chief.colors.text)
                ChiefText(AgentSystemWords.profile(key, agent), ChiefType.small, Chief.colors.textSecondary)
            }
        } else {
            // With no joined agent the page says the system stays off instead of showing an empty
            // list.
            ChiefText(
                text = "No agent joined, so ${key.name} stays off.",
                style = ChiefType.small,
                color = colors.textSecondary,
            )
        }
        // This hint and the Connections link show whether or not any agent joined.
        ChiefText(
            text = "To let someone or something use them, make a cap on ${key.name} in Connections.",
            style = ChiefType.small,
            color = colors.textSecondary,
        )
        AgentsLink("Open Connections") { openPlace(Place.KEYS) }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The weighted spacer takes the free width, so the single button sits at the right end
            // of the row.
            Spacer(Modifier.weight(1f))
            ChiefButton({ model.movedOn(null) }, ButtonKind.PRIMARY, true) {
                ChiefText("Keep setting up", ChiefType.small, colors.text)
            }
        }
    }
}

/**
 * One choice: an icon, a title with words under it, an optional pill, and a
 * chevron when the row opens something. A screen reader reads the row as one
 * item.
 */
@Composable
fun ChoiceRow(icon: PlaceIcon, title: String, words: String, pill: Pair<String, PillTone>? = null, action: (() -> Unit)?) {
    // A choice needs both a non-empty title and non-empty words. Callers must not pass blank text
    // for either.
    pre(title.isNotEmpty() && words.isNotEmpty()) { "a choice has a title and words" }
    val colors = Chief.colors
    // The row becomes clickable with the Button role only when action is non-null, so a row with
    // no action is neither tappable nor a button. Clickable comes before the padding, so the whole
    // padded row is the touch target.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .let { modifier ->
                    if (action != null) modifier.clickable(role = Role.Button, onClick = action) else modifier
                }
                .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3)
                .semantics(true) {}, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlaceGlyph(icon)
        // The weighted column takes the width left over, so the pill and chevron stay at the end
        // however long the words are.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(title, ChiefType.subheading.at(16f), colors.text)
            ChiefText(words, ChiefType.small, colors.textSecondary)
        }
        // The pill is drawn only when one is given, from its text and tone.
        pill?.let { StatePill(it.first, it.second) }
        // The chevron appears only on rows that open something, matching the clickable check
        // above.
        if (action != null) PlaceIconView(PlaceIcon.of(ChiefIcon.CHEVRON), colors.textMuted, Tokens.Size.iconSmall)
    }
}

/** A system on this computer that needs setting up first, and what to do. */
@Composable
private fun SetupCard(setup: SystemSetup, model: AgentsModel) {
    val colors = Chief.colors
    AgentsCard {
        ChiefText(setup.where, ChiefType.compact, colors.text)
        // The version line appears only when the setup knows a version.
        setup.version?.let { version ->
            ChiefText("${setup.systemName} v$version", ChiefType.small, colors.textSecondary)
        }
        // Every setup card shows its words as a warning pill, because a system that still needs
        // setup is never ready.
        StatePill(setup.words, PillTone.WARN)
        // Each SetupNeeded case gets its own guidance: a button for a remote gateway, a text for
        // unreadable settings, or three terminal steps for a missing gateway.
        when (setup.needs) {
            SetupNeeded.REMOTE -> {
                ChiefText(
                    "OpenClaw on this computer uses a gateway running somewhere else. Connect Chief where that gateway runs.",
                    ChiefType.small,
                    colors.text,
                )
                // A gateway that runs elsewhere can't be used from here, so this button opens the
                // Where page already set to SERVER.
                ChiefButton({ model.push(AgentsRoute.Where(AgentPlace.SERVER)) }, ButtonKind.PRIMARY, true) {
                    ChiefText("Connect on a server", ChiefType.small, colors.text)
                }
            }
            // Only text for this case. There is no button, because the settings have to be fixed
            // outside Chief and then checked again.
            SetupNeeded.SETTINGS ->
                ChiefText(
                    "Chief couldn't read all of OpenClaw's settings, so it can't tell who can reach its agents. " +
                        "Check that openclaw.json is valid, and that it doesn't take settings from other files with \$include.",
                    ChiefType.small,
                    colors.text,
                )
            SetupNeeded.GATEWAY -> {
                ChiefText(
                    "Chief reaches OpenClaw through its gateway, which isn't set up on this computer. " +
                        "Do this once in a terminal on ${setup.where}:",
                    ChiefType.small,
                    colors.text,
                )
                ChiefText("1. Use the gateway on this computer", ChiefType.compact, colors.text)
                // Step one's command is shown in a CopyBlock so it can be copied into a terminal
                // exactly.
                CopyBlock("openclaw config set gateway.mode local")
                // Step two has no command. The text tells the user to keep any token or password
                // the gateway already has.
                ChiefText("2. Give the gateway a token or password", ChiefType.compact, colors.text)
                ChiefText(
                    "If it already has one, keep it. Chief reads it on ${setup.where} and it never leaves this computer.",
                    ChiefType.small,
                    colors.textSecondary,
                )
                ChiefText("3. Install the gateway so it keeps running", ChiefType.compact, colors.text)
                // The last step installs the gateway, and the next "Check again" can then find it.
                CopyBlock("openclaw gateway install")
            }
        }
    }
}

/** A system Chief found on this computer, with its agents. */
@Composable
private fun FoundCard(key: SystemKey, model: AgentsModel) {
    // Only local keys get this card. AddSystemPage passes it just the keys it filtered with
    // key.local.
    pre(key.local) { "a system found on a computer" }
    val colors = Chief.colors
    val health = AgentSystemWords.health(key)
    AgentsCard {
        ChiefText(key.where, ChiefType.compact, colors.text)
        key.version?.let { version ->
            ChiefText("${key.systemName} v$version", ChiefType.small, colors.textSecondary)
        }
        // Health text wins and gives a WARN pill. Without it, state "on" gives "Connected" with
        // OK, and any other state gives "Found" with PLAIN. For example, state "off" with no
        // health shows "Found".
        StatePill(
            health ?: if (key.state == "on") "Connected" else "Found",
            when {
                health != null -> PillTone.WARN
                key.state == "on" -> PillTone.OK
                else -> PillTone.PLAIN
            },
        )
        key.agents.forEach { agent ->
            ChiefText(agent.shownName, ChiefType.uiStrong, colors.text)
            // A joined agent's line adds its level words and "Added" after the profile. An agent
            // that hasn't joined shows the profile alone.
            ChiefText(
                AgentSystemWords.profile(key, agent) + (if (agent.joined) " · ${agent.levelWords} · Added" else ""),
                ChiefType.small,
                colors.textSecondary,
            )
        }
        // Only while some agent hasn't joined yet.
        if (key.agents.any { !it.joined }) {
            // The button opens the join page for this system, the same route a row's Open item
            // uses.
            ChiefButton({ model.push(AgentsRoute.SystemJoin(key.keyId)) }, ButtonKind.PRIMARY, true) {
                ChiefText("Choose agents", ChiefType.small, colors.text)
            }
        }
    }
}

/**
 * Connecting one agent system, in two ways: on this computer, where Chief
 * looks for it, or on a server, with its address and an API key or gateway
 * token depending on which system this is.
 */
@Composable
fun AddSystemPage(
    model: AgentsModel,
    api: ChiefApi,
    system: String,
    tab: String,
) {
    val words = AgentSystemWords
    // openClaw switches every label below between the two kinds of system, so the same page serves
    // both.
    val name = words.name(system)
    val openClaw = system == "openclaw"
    val serverKind = if (openClaw) "On a server" else "Hermes Cloud or a server"
    val tokenField = if (openClaw) "Gateway token" else "API key"
    // The profile field starts filled with this default name, which also matches PROFILE, so the
    // form needs only an address and a key to be ready.
    val defaultAgent = if (openClaw) "main" else "default"
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // Per kind, and only in this box: fields never carry a Hermes token into
    // an OpenClaw form (or back), and leaving the setup drops what was typed.
    var url by remember(system) { mutableStateOf("") }
    // Every field and flag is remembered per system. Switching tabs keeps what was typed, because
    // the system stays the same.
    var apiKey by remember(system) { mutableStateOf("") }
    var profile by remember(system) { mutableStateOf(defaultAgent) }
    // A non-null approval means the last connect came back asking for approval in the system. The
    // server tab then shows the approval card instead of the fields.
    var approval by remember(system) { mutableStateOf<ServerAdd.Approval?>(null) }
    var notYet by remember(system) { mutableStateOf(false) }
    // The text from the last "Check again". It is shown as a note until the next check replaces
    // it.
    var checked by remember(system) { mutableStateOf<String?>(null) }
    val connecting = "system:add" in model.busy
    val checking = "system:look" in model.busy

    // Ready needs three things. The trimmed address must be 1 to 500 characters. The key,
    // untrimmed so spaces count, must be 16 to 512 characters. The trimmed profile must match
    // PROFILE. For example, a 15-character key, or the profile "Main" with a capital letter, keeps
    // Connect disabled.
    val ready = url.trim().let { it.isNotEmpty() && it.length <= 500 } &&
                (16..512).contains(apiKey.length) &&
                PROFILE.matches(profile.trim())

    val connect: () -> Unit = {
        if (ready && !connecting) {
            scope.launch {
                // The approval is captured before the call, because the call overwrites it with
                // what addServer returns.
                val asked = approval
                approval = model.addServer(api, system, url.trim(), apiKey, profile.trim(), asked)
                // notYet is true only when there was a proposal before and another came back. The
                // first request that asks for approval shows the card without "hasn't approved it
                // yet", and the second request does show it.
                notYet = asked != null && approval != null
            }
        }
    }

    // The back label reads "Computers" or "Add an agent" depending on the part of Agents the user
    // came from.
    AgentsSubPage(
        "Connect $name",
        "Your agents stay in $name, with their own tools and memory. " +
            "Needs $name v${words.floor(system)} or later.",
        if (model.part == AgentsPart.COMPUTERS) "Computers" else "Add an agent",
        back = model::pop,
    ) {
        AddTabs(
            listOf(
                "computer" to "On my computer",
                "server" to serverKind,
            ),
            tab,
        ) { chosen -> model.replaceTop(AgentsRoute.AddSystem(system, chosen)) }

        // Copied into a local val so the null check smart-casts. A delegated var can't be
        // smart-cast.
        val proposal = approval
        if (tab == "server" && proposal != null) {
            AgentsCard {
                ChiefText("Approve Chief in $name, then connect again.", ChiefType.small, colors.text)
                if (notYet) {
                    ChiefText("$name hasn't approved it yet.", ChiefType.small, colors.textSecondary)
                }
                ChiefButton(connect, ButtonKind.PRIMARY, true, enabled = ready && !connecting) {
                    ChiefText(if (connecting) "Checking…" else "I approved it", ChiefType.small, colors.text)
                }
                // "Start over" clears only the proposal. The address, key and profile stay, and
                // the fields come back.
                AgentsLink("Start over") { approval = null }
            }
        } else if (tab == "server") {
            AgentsCard {
                ChiefField(
                    value = url,
                    onValueChange = { url = it },
                    placeholder = "Address",
                    keyboardOptions = plainField,
                )
                ChiefField(
                    value = apiKey,
                    onValueChange = { apiKey = it },
                    placeholder = tokenField,
                    keyboardOptions = plainField,
                )
                ChiefField(
                    value = profile,
                    onValueChange = { profile = it },
                    placeholder = if (openClaw) "Agent" else "Profile",
                    keyboardOptions = plainField,
                )
                // The button and connect use the same ready and connecting checks, so the disabled
                // state matches what a tap would do.
                ChiefButton(connect, ButtonKind.PRIMARY, true, enabled = ready && !connecting) {
                    ChiefText(if (connecting) "Connecting…" else "Connect", ChiefType.small, colors.text)
                }
            }
        } else {
            // Only keys found on this computer for this kind of system. Server keys and other
            // systems are left out.
            val found = model.systems.filter { key -> key.local && key.system == system }
            // Setups that still need work for this kind of system. They are drawn before the found
            // systems.
            val pending = model.systemSetups.filter { setup -> setup.system == system }
            val result = checked
            if (result != null) {
                AgentsNote(
                    tone = AgentsNoteTone.QUIET,
                    icon = PlaceIcon.of(ChiefIcon.INFO),
                    text = result,
                )
            }
            pending.forEach { setup ->
                SetupCard(setup, model)
            }
            found.forEach { key ->
                FoundCard(key, model)
            }
            // The "didn't find" card shows only when there is neither a pending setup nor a found
            // system, so it never sits next to a card.
            if (found.isEmpty() && pending.isEmpty()) {
                AgentsCard {
                    ChiefText("Chief didn't find $name on this computer.", ChiefType.small, colors.textSecondary)
                }
            }
            // The hint about adding another profile shows only for the system that isn't openClaw,
            // since it is about profiles and a .env key.
            if (!openClaw) {
                ChiefText(
                    text =
                        "To add another profile, make it in Hermes, with its API server on " +
                            "and an API_SERVER_KEY in its .env file, then check again. " +
                            "The key stays on that computer.",
                    style = ChiefType.small,
                    color = colors.textSecondary,
                )
            }
            ChiefButton(
                { scope.launch { checked = model.check(api) } },
                if (pending.isEmpty() && found.isNotEmpty()) ButtonKind.SECONDARY else ButtonKind.PRIMARY,
                true,
                enabled = !checking,
            ) {
                ChiefText(if (checking) "Checking…" else "Check again", ChiefType.small, colors.text)
            }
            // Where() takes its default place, so the user chooses where to connect instead of
            // getting this page's kind.
            AgentsLink("Connect one somewhere else") { model.push(AgentsRoute.Where()) }
        }
    }
}

/** Shown where a system is missing: still being read, or gone. */
@Composable
private fun SystemGone(model: AgentsModel) {
    // Until the agents are loaded, a missing system may just not be read yet.
    when (model.phase) {
        // Only after the agents are loaded is a missing system reported as gone. Before that, any
        // other phase shows the reading placeholder.
        AgentsPhase.LOADED -> AgentsNote(
            tone = AgentsNoteTone.QUIET,
            icon = PlaceIcon.of(ChiefIcon.INFO),
            text = "Chief couldn't find this agent system. It may have been set aside or removed.",
        )
        else -> AgentsReading("Reading your agents…")
    }
}

/**
 * Connecting one agent of a system to your Chief: Chief makes a code, and
 * shows the steps to use it where the agent runs.
 */
@Composable
fun SystemConnectPage(
    model: AgentsModel,
    api: ChiefApi,
    keyId: String,
    agentName: String,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val key = model.systemKey(keyId)
    val agent = key?.agents?.firstOrNull { it.name == agentName }
    // The code, the error and the in-flight flag are remembered per system and agent, so opening a
    // different agent starts with no code.
    var made by remember(keyId, agentName) { mutableStateOf<SystemConnectCode?>(null) }
    var problem by remember(keyId, agentName) { mutableStateOf<String?>(null) }
    var making by remember(keyId, agentName) { mutableStateOf(false) }
    // The page title falls back to generic words when the agent can't be found, because the title
    // is needed before the null check below.
    val words = agent?.let { AgentSystemWords.connectTitle(it) } ?: "Connect it to your Chief"

    AgentsSubPage(
        words,
        backLabel = "Agents",
        back = model::pop,
    ) {
        // Both the system and the named agent must exist. Otherwise SystemGone shows and nothing
        // else on the page is drawn.
        if (key == null || agent == null) {
            SystemGone(model)
            return@AgentsSubPage
        }
        // The menu offers Connect only when agent.connects is true, but this page can still be
        // open after that changes. The page then says there is nothing to connect and stops.
        if (!agent.connects) {
            AgentsNote(
                tone = AgentsNoteTone.QUIET,
                icon = PlaceIcon.of(ChiefIcon.INFO),
                text = "${agent.shownName} isn't at Full computer on a server now, so there is nothing to connect.",
            )
            return@AgentsSubPage
        }
        // The last error is shown above the caption until a later success clears it.
        val reason = problem
        if (reason != null) {
            AgentsNote(
                tone = AgentsNoteTone.WARN,
                icon = PlaceIcon.of(ChiefIcon.ALERT),
                text = reason,
            )
        }
        ChiefText(
            text = AgentSystemWords.connectCaption(key, agent),
            style = ChiefType.small,
            color = colors.textSecondary,
        )
        // Steps show only after a code was made, one card per step, followed by the words for what
        // happens afterwards.
        val code = made
        if (code != null) {
            code.steps.forEach { step ->
                AgentsCard {
                    SystemConnectStepBody(step, colors)
                }
            }
            ChiefText(
                text = AgentSystemWords.connectAfter(agent, code),
                style = ChiefType.small,
                color = colors.textSecondary,
            )
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            ChiefButton(
                {
                    // making is checked before launching and set true when the coroutine starts.
                    // The button is disabled while it is true.
                    if (!making) {
                        scope.launch {
                            making = true
                            // runCatching turns any thrown error into the failure branch, so
                            // making is reset below on both paths.
                            runCatching { api.agentSystems.connect(key, agent) }
                                .onSuccess {
                                    // A new code replaces the old one and clears the error. On
                                    // failure the previous code, if any, stays on screen under the
                                    // warning.
                                    made = it
                                    problem = null
                                }
                                .onFailure { problem = "Chief couldn't make the code. Try again." }
                            making = false
                        }
                    }
                },
                ButtonKind.PRIMARY,
                true,
                enabled = !making,
            ) {
                // The label changes once a code exists, because pressing again makes a fresh code
                // and replaces the shown steps.
                ChiefText(if (made == null) "Make the code" else "Make a new code", ChiefType.small, colors.text)
            }
        }
    }
}

/**
 * Choosing which of a system's agents join Chief: an agent that joined keeps
 * its level, a new one starts at Here.
 */
@Composable
fun SystemJoinPage(
    model: AgentsModel,
    api: ChiefApi,
    keyId: String,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val key = model.systemKey(keyId)
    // The back label falls back to "Add" when the system is missing, since then there is no system
    // name.
    val source = key?.systemName ?: "Add"
    AgentsSubPage("Which agents join?", backLabel = source, back = model::pop) {
        if (key == null) {
            SystemGone(model)
            return@AgentsSubPage
        }
        // An agent starts chosen when it joined already, or when the system
        // was just found.
        var chosen by remember(keyId) { mutableStateOf(key.agents.associate { agent -> agent.name to (agent.joined || key.found) }) }
        // Join, each toggle and Set aside are all disabled while anything for this system is busy.
        val working = "system:$keyId" in model.busy
        // Only a notice that is not ok is shown here, as a warning. A success notice is ignored on
        // this page.
        val note = model.notice?.takeIf { current -> !current.ok }
        if (note != null) {
            AgentsNote(tone = AgentsNoteTone.WARN, icon = PlaceIcon.of(ChiefIcon.ALERT), text = note.words)
        }
        // When the version is too old, the first warning of the key is shown, or else a line
        // giving the lowest version. The toggles and Join are then disabled.
        if (!key.versionOk) {
            AgentsNote(
                tone = AgentsNoteTone.WARN,
                icon = PlaceIcon.of(ChiefIcon.ALERT),
                text =
                    key.warnings.firstOrNull()
                        ?: "Update ${key.systemName} to ${AgentSystemWords.floor(key.system)} or later first.",
            )
        }
        // The line shows the system name, plus " · <system> <version>" when a version is known.
        ChiefText(
            text = key.name + (key.version?.let { value -> " · ${key.systemName} $value" } ?: ""),
            style = ChiefType.small,
            color = colors.textSecondary,
        )
        // An agent with no channels gets a plain line about where it runs. One with channels gets
        // the same outside warning as its list row.
        key.agents.forEach { agent ->
            val fact =
                if (agent.channels.isEmpty()) {
                    "Runs in ${key.systemName} on ${key.where} with the tools configured there."
                } else {
                    AgentSystemWords.outsideWarning(agent.shownName, agent.channels, model.systemLevel(AgentSystemLevel.SPACE))
                }
            // A joined agent above SPACE keeps its level and says so. An agent that hasn't joined,
            // or one at SPACE, gets the starting line.
            val boundary =
                if (agent.joined && agent.level != AgentSystemLevel.SPACE) {
                    JoinWords.above(agent.levelWords)
                } else {
                    "Starts at Here (safe default) · widen per space anytime"
                }
            AgentsCard {
                // An agent missing from chosen counts as staying out. The toggle replaces only
                // this agent's entry in the map.
                val joins = chosen[agent.name] == true
                ChiefText(agent.shownName, ChiefType.uiStrong, colors.text)
                ChiefText(fact, ChiefType.small, colors.textSecondary)
                ChiefText(boundary, ChiefType.small, colors.textSecondary)
                ChiefButton(
                    { chosen = chosen + (agent.name to !joins) },
                    if (joins) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                    true,
                    enabled = key.versionOk && !working,
                ) {
                    ChiefText(if (joins) "Joins" else "Stays out", ChiefType.small, colors.text)
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Set aside is offered only for a system that was just found, not for one already
            // listed.
            if (key.found) {
                ChiefButton(
                    {
                        scope.launch {
                            JoinSystemAside(model, api, key).run()
                        }
                    },
                    ButtonKind.SECONDARY,
                    true,
                    enabled = !working,
                ) {
                    ChiefText("Set aside", ChiefType.small, colors.text)
                }
            }
            Spacer(Modifier.weight(1f))
            ChiefButton(
                {
                    // Choices are built from chosen at tap time, one per agent, including agents
                    // that stay out. A joined agent keeps its level and a new one gets SPACE.
                    val choices =
                        key.agents.map { agent ->
                            SystemAgentChoice(
                                agent.name,
                                chosen[agent.name] == true,
                                if (agent.joined) agent.level else AgentSystemLevel.SPACE,
                            )
                        }
                    scope.launch {
                        // keyId is passed along with the key so JoinSystem can refer to the system
                        // by its id.
                        JoinSystem(model, api, key, choices, keyId).run()
                    }
                },
                ButtonKind.PRIMARY,
                true,
                enabled = key.versionOk && !working,
            ) {
                ChiefText(if (working) "Joining…" else "Join", ChiefType.small, colors.text)
            }
        }
    }
}

/** Each system Chief found and nobody set aside, asking you to choose its agents. */
@Composable
fun SystemsFound(model: AgentsModel) {
    // Each found system that nobody set aside gets one prompt. Its "Choose agents" action opens
    // the join page, like the found card.
    model.systems.filter { key -> key.found && !key.setAside }.forEach { key ->
        NeedsYou(
            title = "Chief found ${key.systemName} on ${key.where}",
            subtitle = AgentSystemWords.foundLine(key),
            action = "Choose agents",
        ) { model.push(AgentsRoute.SystemJoin(key.keyId)) }
    }
}

/** Every agent of the listed systems, except the ones a hold hides. */
fun systemAgentsListed(model: AgentsModel): List<Pair<SystemKey, SystemAgent>> =
    model.systems.filter { key -> !key.setAside && !key.found }
        .flatMap { key -> key.agents.map { key to it } }
        .filter { (key, agent) -> !model.holds.hides(systemAgentRef(key, agent)) }

/** The reference a hold uses for one agent of one system. */
fun systemAgentRef(
    key: SystemKey,
    agent: SystemAgent,
): String = "system:${key.keyId}:${agent.name}"

/** The warnings of every listed system. */
@Composable
fun SystemsNotes(model: AgentsModel) {
    // One quiet line when the systems couldn't be read.
    if (model.systemsUnread) {
        // One quiet note covers all systems when they couldn't be read, not one note per system.
        AgentsNote(
            tone = AgentsNoteTone.QUIET,
            icon = PlaceIcon.of(ChiefIcon.INFO),
            text = "Chief couldn't read your agent systems just now. Try again in a moment.",
        )
    }
    // The same filter as systemAgentsListed, so warnings appear only for systems whose agents are
    // listed.
    model.systems.filter { key -> !key.setAside && !key.found }.forEach { key ->
        val health = listOfNotNull(AgentSystemWords.health(key)) + key.warnings
        if (health.isNotEmpty()) {
            AgentsNote(
                tone = AgentsNoteTone.WARN,
                icon = PlaceIcon.of(ChiefIcon.ALERT),
                text = "${key.systemName} on ${key.where}: " + health.joinToString(" · "),
            )
        }
    }
}
