/*
 * Holds the Agents place's state as Compose snapshot state and is the way that state changes.
 * `load` starts the fleet, cards, runs, assistant-settings and agent-systems reads in parallel,
 * applies the list read first, then applies the other reads together. Generation counters make a
 * load that has been overtaken drop what it read. Navigation calls such as enter, push, pop,
 * openPath and openRow keep a page stack with the chosen agent and open run beside it, and
 * forgetLeftBaselines clears Add-flow drafts once no page needs them. Actions run through act or
 * perform, which keep a busy set of names, write a notice and reload on success; the `account`
 * counter, bumped by reset, keeps an action started before sign-out from clearing the next
 * account's busy names.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.HeldAllow
import ai.selrira.chief.client.places.AddChoices
import ai.selrira.chief.client.places.AgentActivity
import ai.selrira.chief.client.places.AgentAllowDecision
import ai.selrira.chief.client.places.AgentCard
import ai.selrira.chief.client.places.AgentConnectAddresses
import ai.selrira.chief.client.places.AgentConnectRequest
import ai.selrira.chief.client.places.AgentConnection
import ai.selrira.chief.client.places.AgentFleet
import ai.selrira.chief.client.places.AgentKeysChoice
import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.client.places.AgentRun
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.AgentSystemLevel
import ai.selrira.chief.client.places.SystemSetup
import ai.selrira.chief.client.places.AgentSystemWords
import ai.selrira.chief.client.places.AgentSystemsRead
import ai.selrira.chief.client.places.AgentsOverview
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.AgentsWork
import ai.selrira.chief.client.places.AssistantSettings
import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.client.places.FleetMachine
import ai.selrira.chief.client.places.FleetWaiting
import ai.selrira.chief.client.places.MachineWorkChange
import ai.selrira.chief.client.places.RowKind
import ai.selrira.chief.client.places.RowRemove
import ai.selrira.chief.client.places.SystemAgent
import ai.selrira.chief.client.places.SystemAgentChoice
import ai.selrira.chief.client.places.ServerAdd
import ai.selrira.chief.client.places.SystemKey
import ai.selrira.chief.client.places.SystemLevelInfo
import ai.selrira.chief.client.places.WorkView
import ai.selrira.chief.client.places.agentSystems
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.giveAllConnections
import ai.selrira.chief.client.places.publishedReleases
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.sync.SyncEngine
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.UndoHolds
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A failed notice with the generic went-wrong message. Reads and actions set it when their work is
 * cut off while the caller is still running.
 */
fun cutOffNotice(): AgentsNotice =
    AgentsNotice(ChiefError.wentWrong().message, false)

/** What the Agents place shows, and the only door that changes it. */
public class AgentsModel(
    /** The device this app runs on, when it is known. */
    private val thisDevice: () -> String?,
) {
    // Bumped on every sign-out, so an action started under one account leaves the next alone.
    internal var account: Long = 0
        private set

    // Stale-generation guard: a load older than the newest one drops what it read.
    private var generation: Long = 0

    // Bumped together with generation in load and reset. A load applies the assistant settings it
    // read only when this counter has not moved since that load began.
    private var settingsGeneration: Long = 0

    // The System.nanoTime stamp of the last published-releases read. While it is null, the next
    // load reads them, and reset sets it back to null.
    private var releasesReadAt: Long? = null

    /** A requested open that named an agent still loading, held until [load] fills the
     *  fleet ([openPending]). */
    private var pendingOpen: String? = null

    // When set, a load that starts before the list has loaded first shows what this engine kept
    // (see hydrateFromSync).
    public var sync: SyncEngine? = null

    // Set only through enter. Switching from one part to another empties the page stack and clears
    // chosen and openRun.
    public var part: AgentsPart? = null
        private set

    // Set by keepAdd only while an Add or AddJob page is on the stack. forgetLeftBaselines clears
    // it once neither is.
    public var addKept: AddChoices? = null
        private set

    // Moves from IDLE to LOADING, then to LOADED or FAILED. A reload started while LOADED stays
    // LOADED, and a failed list read at that point goes to partial instead.
    public var phase: AgentsPhase by mutableStateOf(AgentsPhase.IDLE)
        private set

    /** The agents the person owns, as Core returned them. */
    public var agents: List<AgentSummary> by mutableStateOf(emptyList())
        private set

    // Replaced only when a load's fleet read succeeds, so a failed read leaves the previous fleet
    // on screen.
    public var fleet: AgentFleet? by mutableStateOf(null)
        private set

    // The waiting cards; row counts the ones that belong to an agent, and a count above zero makes
    // its status Waiting.
    public var cards: List<AgentCard> by mutableStateOf(emptyList())
        private set

    // lastRun takes the first matching event, so the order the runs read returns decides which
    // event counts as the latest.
    public var runEvents: List<AgentActivity> by mutableStateOf(emptyList())
        private set

    // Replaced only by a non-empty answer, and read at most once every half hour (see the end of
    // load).
    public var published: Map<String, String> by mutableStateOf(emptyMap())
        private set

    public var overview: AgentsOverview? by mutableStateOf(null)
        private set

    public var systems: List<SystemKey> by mutableStateOf(emptyList())
        private set

    // Starts at NONE's levels. checkInvariant requires exactly one entry per AgentSystemLevel, in
    // entry order, which lets systemLevel look up any level with `first`.
    public var systemLevels: List<SystemLevelInfo> by mutableStateOf(AgentSystemsRead.NONE.levels)

    public var systemSetups: List<SystemSetup> by mutableStateOf(emptyList())
        private set

    /** True while the latest read of [systems] went wrong and what is shown is older. */
    public var systemsUnread: Boolean by mutableStateOf(false)
        private set

    /** The body's page stack; empty is the page a tab opens on. */
    public var pages: List<AgentsRoute> by mutableStateOf(emptyList())
        private set

    // Keyed "computer" or "app": the refs that were present when a Where or AddApp page began.
    // Each key is dropped once no such page remains, and "app" is also dropped by forgetIssued.
    private val addBaselines: MutableMap<String, Set<String>> = mutableMapOf()

    // Cleared by addJob and whenever no AddJob page is left on the stack.
    public var newAgentWords: String by mutableStateOf("")

    public var newAgentBuilt: NewAgentBuilt? by mutableStateOf(null)
        private set

    // Set by openSessions just before it switches to the sessions place; reset clears it.
    public var sessionsMachine: String? by mutableStateOf(null)

    public var connectAddresses: AgentConnectAddresses? by mutableStateOf(null)
        private set

    public var assistant: AssistantSettings? by mutableStateOf(null)
        private set

    // Set only when the list read fails before anything has loaded. A successful list read or a
    // sync hydration clears it.
    public var failure: ChiefError? by mutableStateOf(null)
        private set

    // The first failed read of a load that otherwise left the place LOADED: the list read, then
    // fleet, cards, runs and settings, in that order. It is null whenever phase is not LOADED.
    public var partial: ChiefError? by mutableStateOf(null)
        private set

    /** The last action's words: what it did, or why not. */
    public var notice: AgentsNotice? by mutableStateOf(null)
        internal set

    public var issued: AgentConnection? by mutableStateOf(null)
        private set

    /** Actions under way, by the action's name, so a button can disable itself. */
    public var busy: Set<String> by mutableStateOf(emptySet())
        private set

    // Undo holds run on their own scope on Main.immediate. Its SupervisorJob keeps one failing
    // hold from cancelling the others.
    public val holds: UndoHolds =
        UndoHolds(CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + Boundary.work))

    // Keyed by the draft's target id, which checkInvariant checks.
    public var feedbackDrafts: Map<String, FeedbackDraft> by mutableStateOf(emptyMap())
        private set

    /** Which agent the "Open" affordance picked, by id. */
    public var chosen: String? by mutableStateOf(null)
        private set

    /** The run opened by its own id, lowercased. */
    public var openRun: String? by mutableStateOf(null)
        private set

    // Property initializers below this block have not run yet when it runs, so checkInvariant must
    // not read them. It reads none of them.
    init {
        checkInvariant()
    }

    /** The computers the device state kept. */
    public var syncedComputers: List<ComputerView> by mutableStateOf(emptyList())
        private set

    // The five side reads of one load, kept together so they are applied in one pass after the
    // list read and the generation check.
    private class Answers(
        val fleet: PlaceRead<AgentFleet>,
        val cards: PlaceRead<List<AgentCard>>,
        val runs: PlaceRead<List<AgentActivity>>,
        val settings: PlaceRead<AssistantSettings>,
        val systems: PlaceRead<AgentSystemsRead>,
    )

    /** The fleet's machines that the overview lists as computers. */
    public val machines: List<FleetMachine> get() {
        /**
         * Device ids are compared in lower case. With no overview the list is empty, even when the
         * fleet has machines.
         */
        val computers = overview?.allComputers ?: return emptyList()
        val ids = computers.map { it.deviceId.lowercase() }.toSet()
        return fleet?.allMachines.orEmpty()
            .filter { it.deviceId.lowercase() in ids }
    }

    // Checks the rules the state keeps: FAILED carries a failure and LOADED carries none; agent
    // ids and system key ids are unique; every agent is live; busy names are non-empty; drafts sit
    // under their target's id; a kept connection has its code; levels appear once each, in order.
    // Most mutators call it last.
    private fun checkInvariant() {
        invariant(phase != AgentsPhase.FAILED || failure != null) { "a failed read says why" }
        invariant(phase != AgentsPhase.LOADED || failure == null) { "a loaded list has no failure" }
        invariant(agents.map { it.id }.toSet().size == agents.size) { "each agent once" }
        invariant(agents.all { it.isLive }) { "only agents that still work for the person" }
        invariant(busy.all { it.isNotEmpty() }) { "each action has a name" }
        invariant(feedbackDrafts.all { it.key == it.value.target.id }) { "each draft under its own target" }
        invariant(issued?.code?.isNotEmpty() ?: true) { "a connected agent kept to be shown has its code" }
        invariant(systems.map { it.keyId }.toSet().size == systems.size) { "each agent-system key once" }
        invariant(systemLevels.map { it.level } == AgentSystemLevel.entries.toList()) { "each level once, in order" }
    }

    /** This agent's most recent event that is not a run starting. */
    public fun lastRun(agent: AgentSummary): AgentActivity? {
        // Matches the agent by id, or by event agent name against the handle, both ignoring case.
        // Run-started events are skipped, so the result is the first other event for the agent in
        // runEvents order.
        val activity = runEvents.firstOrNull { event ->
            event.what != "run.started" &&
                (event.agent?.id?.lowercase() == agent.id.lowercase() ||
                    event.agent?.name?.lowercase() == agent.handle.lowercase())
        }
        post(activity == null || activity.what != "run.started") { "a run that ended" }
        return activity
    }

    /** The live run of a standing agent, matched by its handle. */
    public fun liveRun(agent: AgentSummary): AgentRun? {
        // Only standing agents have a live run. It is matched by handle, ignoring case, among the
        // fleet's live runs that are still live.
        if (agent.agentKind != AgentKind.STANDING) return null
        val run = fleet?.liveRuns?.firstOrNull {
            it.agent?.lowercase() == agent.handle.lowercase() && it.isLive
        }
        post(run == null || run.isLive) { "a run going on" }
        return run
    }

    // Matches the device id ignoring case; null when there is no fleet or no such machine.
    public fun machine(deviceId: String): FleetMachine? =
        fleet?.allMachines?.firstOrNull { it.deviceId.equals(deviceId, ignoreCase = true) }

    public fun machineName(deviceId: String?): String? {
        // A null device id gives null. Otherwise returns the title of the first fleet machine with
        // that id, compared in lower case.
        val id = deviceId?.lowercase() ?: return null
        return fleet?.allMachines?.firstOrNull { it.deviceId.lowercase() == id }?.title
    }

    // Parses an in-app path into a page. For example, "/agents/add/systems/hermes?tab=server"
    // becomes bare "agents/add/systems/hermes" with tab "server", and gives AddSystem("hermes",
    // "server"). Anything it does not recognise gives null.
    public fun routeOf(path: String): AgentsRoute? {
        // Paths over 2000 characters are refused before any splitting.
        if (path.length > 2000) return null
        // Drops the fragment and the query, then any leading or trailing slashes. For example,
        // "/agents/chief/?x#y" becomes "agents/chief".
        val bare = path.substringBefore('#').substringBefore('?').trim('/')
        // The text between '?' and '#', or "" when there is no '?'. Parameters are matched as raw
        // text, without decoding.
        val query = path.substringAfter('?', "").substringBefore('#')
        // The value of the first "tab=" parameter. It is null when there is none, and "" for a
        // bare "tab=".
        val tab = query.split('&').firstOrNull { it.startsWith("tab=") }?.removePrefix("tab=")
        val segments = bare.split('/')
        if (segments.firstOrNull() != "agents") return null
        // A third segment of "setup" is never routed here, whatever the second segment is.
        if (segments.getOrNull(2) == "setup") return null
        // Dispatches on the second segment. Under "add": "computer" gives Where with SERVER only
        // for tab=linux, and its flag is true only for a present but empty tab (absent gives null,
        // not ""). "app" keeps only the tabs claude, chatgpt, other and terminal. "where" takes
        // place= through AgentPlace.of, and its flag is true when the query has an empty piece; a
        // path with no query at all splits to [""], so the flag is true.
        return when (segments.getOrNull(1)) {
            "systems" ->
                if (segments.size == 6 && segments[3] == "agents" && segments[5] == "chief" &&
                    segments[2].length <= 40 &&
                    AgentSystemWords.SEGMENT.matches(segments[2]) && AgentSystemWords.SEGMENT.matches(segments[4])
                ) {
                    AgentsRoute.SystemConnect(segments[2], segments[4])
                } else {
                    null
                }
            "computer" -> segments.getOrNull(2)?.takeIf { AgentsPlaceApi.isUuid(it) }
                ?.let { AgentsRoute.Computer(it.lowercase()) }
            "add" -> when (segments.getOrNull(2)) {
                // A bare "add" opens Add when the query asks to connect or pick. Otherwise it
                // opens New agent, filed to the space= value only when that value is a valid space
                // id.
                null ->
                    if (query.split('&').any { it == "connect=1" || it.startsWith("pick=") }) {
                        AgentsRoute.Add
                    } else {
                        AgentsRoute.AddJob(
                            query.split('&').firstOrNull { it.startsWith("space=") }
                                ?.removePrefix("space=")?.takeIf { AgentSpace.isId(it) },
                        )
                    }
                "systems" -> {
                    val system = segments.getOrNull(3)
                    when {
                        system == null -> AgentsRoute.Add
                        // These two systems have their own add page. Its tab is "server" only for
                        // tab=server, otherwise "computer".
                        system == "hermes" || system == "openclaw" ->
                            AgentsRoute.AddSystem(system, if (tab == "server") "server" else "computer")
                        else -> system
                            .takeIf { it.isNotEmpty() && it.length <= 40 && it.none { c -> c.isWhitespace() } }
                            ?.let { named ->
                                when (segments.getOrNull(4)) {
                                    "join" -> AgentsRoute.SystemJoin(named)
                                    "done" -> AgentsRoute.SystemDone(named)
                                    else -> null
                                }
                            }
                    }
                }
                "review" -> segments.getOrNull(3)
                    ?.takeIf { segments.size == 4 && AgentSpace.isId(it) }
                    ?.let { AgentsRoute.SetupReview(it) }
                "computer" ->
                    AgentsRoute.Where(if (tab == "linux") AgentPlace.SERVER else AgentPlace.COMPUTER, tab == "")
                "app" -> AgentsRoute.AddApp(tab?.takeIf { it in setOf("claude", "chatgpt", "other", "terminal") })
                "job" -> AgentsRoute.AddJob(
                    query.split('&').firstOrNull { it.startsWith("space=") }
                        ?.removePrefix("space=")?.takeIf { AgentSpace.isId(it) },
                )
                "where" -> AgentsRoute.Where(
                    AgentPlace.of(query.split('&').firstOrNull { it.startsWith("place=") }?.removePrefix("place=")),
                    query.split('&').contains(""),
                )
                else -> null
            }
            "chief" -> AgentsRoute.ChiefChange
            "settings" -> AgentsRoute.Settings
            else -> null
        }
    }

    /** The row of the agent named by id, handle or slug, ignoring case. */
    public fun row(named: String): AgentRow? {
        // Matches id, handle or slug, ignoring case, and takes the first agent in list order that
        // matches any of them.
        val key = named.lowercase()
        val agent = agents.firstOrNull {
            it.id.lowercase() == key || it.handle.lowercase() == key || it.slug?.lowercase() == key
        } ?: return null
        return row(agent)
    }

    /** The row answering to a reference: first by its own ref, then by what it answers to. */
    public fun rowOf(reference: String): AgentRowView? {
        // Looks in the agents' own rows first, then the overview's rows. An exact ref match,
        // ignoring case, in either list wins before any row that merely answers to the reference.
        pre(reference.isNotEmpty()) { "a row is named" }
        val rows = agents.mapNotNull { it.row } + overview?.rows.orEmpty()
        return rows.firstOrNull { it.ref.equals(reference, ignoreCase = true) }
            ?: rows.firstOrNull { it.answers(reference) }
    }

    // Key ids are compared exactly, with case.
    public fun systemKey(keyId: String): SystemKey? = systems.firstOrNull { it.keyId == keyId }

    /** What a standing agent waits on: a machine first, else a held run. */
    public fun wait(agent: AgentSummary): FleetWaiting? {
        // Only standing agents with a slug wait. Slugs are compared in lower case with '@' trimmed
        // on both sides, so "@Scout" matches "scout". A machine wait is preferred over a held run.
        if (agent.agentKind != AgentKind.STANDING) return null
        val slug = agent.slug?.lowercase()?.trim('@') ?: return null
        val matching = fleet?.waiting.orEmpty().filter { it.slug.lowercase().trim('@') == slug }
        return matching.firstOrNull { it.forMachine } ?: matching.firstOrNull { it.state == "held" }
    }

    public fun keepAdd(choices: AddChoices) {
        // Only the Manage flow's choices, which carry no space, are kept. While no Add page is
        // open the call changes nothing.
        pre(choices.spaceId == null) { "Manage's choices" }
        if (pages.any { it is AgentsRoute.Add || it is AgentsRoute.AddJob }) addKept = choices
        post(addKept == null || pages.any { it is AgentsRoute.Add || it is AgentsRoute.AddJob }) {
            "kept only while Add is open"
        }
    }

    public fun builtNewAgent(built: NewAgentBuilt) {
        // Kept only while a New agent page is on the stack; otherwise the call changes nothing.
        if (pages.any { it is AgentsRoute.AddJob }) newAgentBuilt = built
        post(newAgentBuilt == null || pages.any { it is AgentsRoute.AddJob }) { "kept only while New agent is open" }
    }

    /** Shows what the sync kept before the first network read lands, unless a newer load began. */
    private suspend fun hydrateFromSync(engine: SyncEngine, gen: Long) {
        // Both kept maps are read before the generation check, because a newer load may begin
        // while these reads suspend. If one has begun, this hydration writes nothing.
        val kept = engine.kept("agent")
        val computers = engine.kept("computer")
        if (gen != generation) return
        // Keys starting "__" are not computers. Entries that ComputerView.of cannot read are
        // skipped.
        val fromComputers = computers.entries
            .filterNot { it.key.startsWith("__") }
            .mapNotNull { ComputerView.of(it.value) }
        if (fromComputers.isNotEmpty()) syncedComputers = fromComputers
        if (kept.isEmpty()) return
        val seen = LinkedHashSet<String>()
        // "__overview" holds the overview and connect addresses, not an agent. seen.add drops
        // later duplicates of an id and keeps the first, so the unique-id invariant holds.
        val live = kept.entries
            .filterNot { it.key == "__overview" }
            .mapNotNull { AgentSummary.of(it.value) }
            .filter { it.isLive && seen.add(it.id) }
        val keptOverview = kept["__overview"] as JsonObject?
        val overview = keptOverview?.let { AgentsOverview.of(it) }
        val connect = keptOverview?.let { AgentConnectAddresses.of(it["connect"]) }
        // With neither agents nor an overview kept, phase stays as it was, so the network read
        // decides it.
        if (live.isEmpty() && overview == null) return
        // The list is replaced only by a non-empty live list, so a sync holding no live agents
        // never empties what is shown.
        if (live.isNotEmpty()) agents = live
        if (overview != null) this.overview = overview
        if (connect != null) connectAddresses = connect
        failure = null
        // Marking LOADED here means a failed network list read later in this load goes to partial
        // instead of failing the place.
        phase = AgentsPhase.LOADED
        checkInvariant()
    }

    public fun isThisDevice(row: AgentRowView): Boolean {
        // False whenever this device is unknown. Otherwise the row matches by its own device id or
        // any member's, ignoring case.
        val here = thisDevice() ?: return false
        return row.deviceId.equals(here, ignoreCase = true) ||
            row.members.any { it.deviceId.equals(here, ignoreCase = true) }
    }

    // Entering the part already shown changes nothing. The first entry, from null, keeps the page
    // stack; a switch from another part clears the stack, chosen, openRun and stale baselines.
    public fun enter(part: AgentsPart) {
        val was = this.part
        if (was == part) return
        if (was != null) {
            pages = emptyList()
            chosen = null
            openRun = null
            forgetLeftBaselines()
        }
        this.part = part
        checkInvariant()
        post(this.part == part) { "the part shown" }
    }

    public fun push(route: AgentsRoute) {
        // A route equal to the one on top is not pushed again.
        if (pages.lastOrNull() != route) pages = pages + route
        checkInvariant()
    }

    /** Opens New agent, filed to [space] when it was opened from one. */
    public fun addJob(space: String?) {
        // Replaces the whole stack with one New agent page. It drops any held open request, chosen
        // agent and open run, and clears the previous New agent draft.
        pre(space == null || AgentSpace.isId(space)) { "the space it was opened from, by its id" }
        pendingOpen = null
        chosen = null
        openRun = null
        pages = listOf(AgentsRoute.AddJob(space))
        newAgentWords = ""
        newAgentBuilt = null
        forgetLeftBaselines()
        checkInvariant()
    }

    /** Closes the run shown, leaving what was under it. */
    public fun closeRun() {
        // Leaves the page stack and the chosen agent as they were.
        openRun = null
        checkInvariant()
    }

    /** Shows a run over the page it was opened from. */
    public fun showRun(runId: String) {
        // Stored in lower case, so openRun compares the same however the id was cased.
        pre(AgentsWork.isRunId(runId)) { "a run by its id" }
        openRun = runId.lowercase()
        checkInvariant()
    }

    /** Closes the agent's page, back to the list. */
    public fun closeAgent() {
        // Clears the run too, since a run opened from the agent's page would otherwise stay over
        // the list.
        chosen = null
        openRun = null
        checkInvariant()
    }

    /** "Finish setup" on a system found on a computer: that system's add page. */
    public fun openSetup(setup: SystemSetup) = push(AgentsRoute.AddSystem(setup.system))

    /** "Add" on Computers: where the computer or server to pair runs. */
    public fun requestPairing() = push(AgentsRoute.Where())

    // On an empty stack dropLast leaves it empty. The baselines are checked because the page
    // removed may have been the one that needed them.
    public fun pop() {
        pages = pages.dropLast(1)
        forgetLeftBaselines()
        checkInvariant()
    }

    /** Swaps the top page for [route]. */
    public fun replaceTop(route: AgentsRoute) {
        // On an empty stack this just pushes the route.
        pages = pages.dropLast(1) + route
        checkInvariant()
    }

    // Null when no baseline has been noted for that key.
    public fun addBaseline(what: String): Set<String>? = addBaselines[what]

    public fun noteAddBaseline(what: String, refs: Set<String>) {
        pre(what == "computer" || what == "app") { "a computer or an app" }
        // A new note replaces the earlier one for the same key.
        addBaselines[what] = refs
    }

    /** Drops the baselines and drafts that no page still open needs. */
    public fun forgetLeftBaselines() {
        if (pages.none { it is AgentsRoute.Where }) addBaselines.remove("computer")
        if (pages.none { it is AgentsRoute.AddApp }) addBaselines.remove("app")
        if (pages.none { it is AgentsRoute.Add || it is AgentsRoute.AddJob }) addKept = null
        if (pages.none { it is AgentsRoute.AddJob }) {
            newAgentWords = ""
            newAgentBuilt = null
        }
    }

    /** Leaves the Add steps for [next]: the pages that are not Add steps stay. */
    public fun movedOn(next: AgentsRoute?) {
        // Every Add step is removed wherever it sits in the stack, not only the top. A null next
        // appends nothing.
        val base = pages.filterNot { it.isAddStep }
        pages = base + listOfNotNull(next)
        forgetLeftBaselines()
        checkInvariant()
    }

    public fun openPath(path: String) {
        val bare = path.substringBefore('#').substringBefore('?').trim('/')
        val segments = bare.split('/')
        // A run link needs exactly three segments and an id that passes both the run-id check and
        // the UUID check. It opens over an empty stack with no agent chosen.
        if (segments.size == 3 && segments[0] == "agents" &&
            segments[1] == "runs" && AgentsWork.isRunId(segments[2]) && AgentsPlaceApi.isUuid(segments[2])
        ) {
            chosen = null
            pages = emptyList()
            openRun = segments[2].lowercase()
            checkInvariant()
            return
        }
        // A recognised route replaces the whole stack and clears chosen and openRun.
        val route = routeOf(path)
        if (route != null) {
            chosen = null
            openRun = null
            pages = listOf(route)
            forgetLeftBaselines()
            checkInvariant()
        } else {
            // Otherwise the second segment is treated as an agent reference, skipping empty and
            // "sessions". For example, "/agents/scout" opens "scout" through open, which waits for
            // the list if needed.
            bare.split('/').getOrNull(1)?.takeIf { it.isNotEmpty() && it != "sessions" }?.let { open(it) }
        }
    }

    /** The one dispatch behind every row in the place. */
    public fun openRow(row: AgentRowView) {
        // The device id of the row's computer, used only when it is a UUID.
        val machine = row.computer?.deviceId?.takeIf { AgentsPlaceApi.isUuid(it) }
        // CHIEF and CLOUD rows open Your Chief. JOB rows open the agent page when their agent is
        // known. COMPUTER rows open the computer page by their own device id, else by their
        // computer's. SYSTEM_AGENT rows go back to the list. Any other case opens an App page by
        // ref.
        when (row.kind) {
            RowKind.CHIEF, RowKind.CLOUD -> {
                chosen = null
                push(AgentsRoute.ChiefChange)
            }
            RowKind.JOB -> {
                // Resolves by id, handle or slug through row(named). A job whose agent is not in
                // the list falls back to its App page.
                val found = row.agentId?.let { this.row(it) }
                if (found != null) openAgent(found.id) else push(AgentsRoute.App(row.ref))
            }
            RowKind.COMPUTER -> {
                val id = row.deviceId?.takeIf { AgentsPlaceApi.isUuid(it) } ?: machine
                if (id != null) push(AgentsRoute.Computer(id.lowercase())) else push(AgentsRoute.App(row.ref))
            }
            RowKind.SYSTEM_AGENT -> {
                chosen = null
                pages = emptyList()
                forgetLeftBaselines()
            }
            else -> push(AgentsRoute.App(row.ref))
        }
        checkInvariant()
    }

    public fun row(agent: AgentSummary): AgentRow {
        // Counts the cards that belong to this agent; a count above zero outranks every other
        // status in currentStatus.
        val all = cards.filter { it.belongs(agent) }
        val running = liveRun(agent)
        val status = agent.currentStatus(all.size, running)
        val row = AgentRow(agent, status, detail(agent, status, all, running), all, running)
        post(row.id == agent.id && row.detail.isNotEmpty()) { "the agent's own row, with a line under its name" }
        return row
    }

    public fun rows(kind: AgentKind): List<AgentRow> {
        // Keeps the agents' list order.
        val result = agents.filter { it.agentKind == kind }.map { row(it) }
        post(result.all { it.agent.agentKind == kind }) { "rows of one kind" }
        return result
    }

    public fun open(reference: String) {
        // Empty references and references over 210 characters are ignored, which leaves any
        // earlier held request in place.
        if (reference.isEmpty() || reference.length > 210) return
        // Held until the list has loaded. openPending settles it now if it already has, otherwise
        // load settles it after the list arrives.
        pendingOpen = reference
        openRun = null
        openPending()
    }

    /** Settles a held open request once the list has loaded. */
    public fun openPending() {
        val handle = pendingOpen ?: return
        // The request stays held while the list is not yet LOADED.
        if (phase != AgentsPhase.LOADED) return
        pendingOpen = null
        val row = row(handle)
        // The agent's own row view wins. Failing that, any row answering to the reference is used,
        // and only when neither exists is the agent opened by id.
        val rowOfName = row?.agent?.row ?: rowOf(handle)
        if (rowOfName != null) openRow(rowOfName) else if (row != null) openAgent(row.id)
    }

    public fun openAgent(id: String) {
        pre(id.isNotEmpty()) { "an agent by its id" }
        // Your own Chief opens on its own page instead of becoming the chosen agent.
        if (row(id)?.agent?.agentKind == AgentKind.ASSISTANT) {
            chosen = null
            push(AgentsRoute.ChiefChange)
        } else {
            // Any other id, known or not, becomes chosen.
            chosen = id
        }
        checkInvariant()
        post(chosen != null || pages.lastOrNull() == AgentsRoute.ChiefChange) {
            "the agent chosen, or Your Chief's page on top"
        }
    }

    public suspend fun remove(api: ChiefApi, view: AgentRowView, forget: Boolean) {
        pre(view.actions.remove != RowRemove.NONE) { "a row that can be removed" }
        // The phone running the app is not signed out from here.
        if (isThisDevice(view)) {
            notice = AgentsNotice(
                "This is the phone you're using. Sign out of it from your account menu: signing it out here would keep it from signing in again.",
                false,
            )
            return
        }
        // Copied from the Ref in a finally block, so it holds what removeRow set even when
        // removeRow throws.
        var reached = false
        act("remove:${view.ref.lowercase()}", api) {
            val went = Ref.BooleanRef()
            try { removeRow(view, went, api, forget) } finally { reached = went.element }
        }
        // On success act has already reloaded, so only the row's App page is dropped. On failure,
        // a reload runs only if removeRow marked that it got far enough to change something.
        if (notice?.ok == true) {
            pages = pages.filterNot { it == AgentsRoute.App(view.ref) }
        } else if (reached) {
            load(api)
        }
        checkInvariant()
    }

    public suspend fun removeComputer(
        api: ChiefApi,
        deviceId: String,
        name: String,
        fellWith: List<String>,
    ) {
        // Both actions run under the same busy name, one after the other.
        pre(AgentsPlaceApi.isUuid(deviceId) && name.isNotEmpty()) { "a computer, by its device id and name" }
        act("remove:${deviceId.lowercase()}", api) {
            removeComputerSignOut(api, deviceId, name)
        }
        val sent = notice ?: return
        // Stops unless the sign-out left an ok notice. The computer's page is dropped only after
        // that.
        if (!sent.ok) return
        pages = pages.filterNot { it == AgentsRoute.Computer(deviceId.lowercase()) }
        if (fellWith.isEmpty()) {
            checkInvariant()
            return
        }
        // Then what was connected from there, when that was chosen too.
        act("remove:${deviceId.lowercase()}", api) {
            removeComputerWithConnected(fellWith, name, api)
        }
        // act reloads only on success, so a failed second step reloads here to show what did
        // change.
        if (notice?.ok != true) load(api)
        checkInvariant()
    }

    public fun reset() {
        pendingOpen = null
        // Bumping account and both generation counters makes in-flight loads drop what they read.
        // It also stops actions started under the old account from removing their names from busy.
        account++
        generation++
        settingsGeneration++
        phase = AgentsPhase.IDLE
        agents = emptyList()
        fleet = null
        cards = emptyList()
        runEvents = emptyList()
        published = emptyMap()
        releasesReadAt = null
        assistant = null
        connectAddresses = null
        overview = null
        systems = emptyList()
        systemLevels = AgentSystemsRead.NONE.levels
        systemSetups = emptyList()
        systemsUnread = false
        pages = emptyList()
        addBaselines.clear()
        addKept = null
        sessionsMachine = null
        failure = null
        partial = null
        notice = null
        issued = null
        busy = emptySet()
        feedbackDrafts = emptyMap()
        chosen = null
        openRun = null
        checkInvariant()
    }

    private fun AgentSummary.currentStatus(waiting: Int, runNow: AgentRun?): AgentStatus {
        // Status order: waiting cards, then a live run, then paused (the agent's own pause, or a
        // fleet-wide one for standing agents), then a machine wait or held run, then Failed when a
        // standing agent's last run failed, else Idle. For example, two waiting cards and a live
        // run give Waiting(2).
        pre(waiting >= 0) { "a count is not negative" }
        val standing = agentKind == AgentKind.STANDING
        return when {
            waiting > 0 -> AgentStatus.Waiting(waiting)
            runNow != null -> AgentStatus.Running
            status == "paused" || (standing && fleet?.paused == true) -> AgentStatus.Paused
            else -> wait(this)?.let {
                if (it.forMachine) AgentStatus.NeedsMachine else AgentStatus.Held
            }
                ?: if (standing && lastRun(this)?.outcome == "failed") AgentStatus.Failed else AgentStatus.Idle
        }
    }

    /** The line under an agent's name. */
    private fun detail(agent: AgentSummary, status: AgentStatus, waiting: List<AgentCard>, run: AgentRun?): String {
        // Each kind adds its own parts: Your own Chief with its take-on setting, a harness's
        // machine and key ceiling, and a standing agent's line for its status.
        val parts = mutableListOf<String>()
        when (agent.agentKind) {
            AgentKind.ASSISTANT -> {
                parts.add("Your own Chief")
                assistant?.let {
                    parts.add(
                        if (it.takesItOn) "takes on what people's Chiefs hand it" else "asks you before it takes on work",
                    )
                }
            }
            AgentKind.HARNESS -> {
                (agent.machineName ?: machineName(agent.deviceId))?.let { parts.add("$it") }
                // Shows the key ceiling only when the agent carries a grant summary.
                agent.grantSummary?.let { parts.add(AgentsWords.keys(it.keyCeiling)) }
            }
            AgentKind.STANDING, null -> when (status) {
                is AgentStatus.Waiting -> parts.add(waiting.firstOrNull()?.headline ?: "Waiting on you")
                AgentStatus.Running -> run?.let { parts.add(AgentsWords.liveRun(it)) }
                AgentStatus.Paused -> {
                    val until = fleet?.pausedUntilDate
                    parts.add(
                        if (agent.status != "paused" && until != null) {
                            "All paused until ${AgentsWords.time(until)}"
                        } else if (agent.status == "paused") {
                            "Paused until you resume it"
                        } else {
                            "All your agents are paused"
                        },
                    )
                }
                AgentStatus.NeedsMachine -> parts.add(
                    wait(agent)?.waitReason?.let { AgentsWords.waitReason(it) }
                        ?: "Its run waits for a machine to take it",
                )
                AgentStatus.Held -> parts.add(
                    wait(agent)?.waitReason?.let { AgentsWords.waitReason(it) }
                        ?: "Its saved work waits for a daily limit",
                )
                AgentStatus.Failed -> parts.add(
                    lastRun(agent)?.date?.let { "Last run failed \u00b7 ${AgentsWords.time(it)}" }
                        ?: "Its last run failed",
                )
                AgentStatus.Idle -> {
                    lastRun(agent)?.date?.let { parts.add("${AgentsWords.time(it)}") }
                    AgentsPlaceApi.words(agent.purpose)?.let { parts.add(it) }
                }
            }
        }
        // A fallback line by kind keeps the line non-empty when nothing was added, for example for
        // a harness with no machine name and no grant.
        val line = if (parts.isEmpty()) {
            when (agent.agentKind) {
                AgentKind.ASSISTANT -> "Your own Chief"
                AgentKind.HARNESS -> "On one of your machines"
                else -> "A standing agent"
            }
        } else {
            parts.joinToString("")
        }
        check(ContractKind.POSTCONDITION, line.isNotEmpty()) { "a line under the name" }
        return line
    }

    /** Reads the list and what hangs off it; a read older than the newest load is dropped. */
    public suspend fun load(api: ChiefApi) {
        // Both counters are taken before any suspension, so any load that starts later marks this
        // one stale.
        val gen = ++generation
        val settingsGen = ++settingsGeneration
        val sync = this.sync
        // Sync data is shown only before the first LOADED; a reload keeps the network data already
        // shown.
        if (sync != null && phase != AgentsPhase.LOADED) hydrateFromSync(sync, gen)
        // A reload keeps LOADED instead of going back to a spinner.
        if (phase != AgentsPhase.LOADED) phase = AgentsPhase.LOADING
        val place = api.agentsPlace
        var firstFailure: ChiefError? = null
        val context = coroutineContext
        // A null result ends this load: it was stale, or the list failed before anything loaded.
        val answers = try {
            // The five side reads start before the list read and run alongside it. coroutineScope
            // waits for all of them even when the block returns null early.
            coroutineScope {
                val fleet = async { placeAttempt { place.fleet() } }
                val cards = async { placedWaitingCards(place) }
                val runs = async { placeAttempt { place.recentRuns() } }
                val settings = async { placeAttempt { place.assistantSettings() } }
                val systems = async { placeAttempt { api.agentSystems.read() } }
                when (val listed = placeAttempt { place.list() }) {
                    is PlaceRead.Got -> {
                        // A newer load has begun, so this list is not written.
                        if (gen != generation) return@coroutineScope null
                        agents = listed.got.agents
                        overview = listed.got.overview
                        listed.got.connect?.let { connectAddresses = it }
                        failure = null
                        phase = AgentsPhase.LOADED
                        // A reference held by open is settled as soon as the list lands, without
                        // waiting for the side reads.
                        openPending()
                    }
                    is PlaceRead.Failed -> {
                        if (gen != generation) return@coroutineScope null
                        // With nothing shown yet the failure fails the place. With a list already
                        // shown, that list stays and the error is kept for partial.
                        if (phase != AgentsPhase.LOADED) {
                            failure = listed.error
                            phase = AgentsPhase.FAILED
                            return@coroutineScope null
                        }
                        firstFailure = listed.error
                    }
                }
                Answers(fleet.await(), cards.await(), runs.await(), settings.await(), systems.await())
            }
        } catch (e: Throwable) {
            // A read cut off while the page still runs fails the first load rather than spinning.
            try {
                // If a fault Boundary counts as failing ends the reads, the latest load still
                // LOADING in a live context is marked FAILED, so the first load stops spinning. A
                // failure while writing that state is rethrown unless Boundary contains it, then
                // the original is rethrown.
                if (Boundary.fails(e)) {
                    try {
                        if (context.isActive && gen == generation && phase == AgentsPhase.LOADING) {
                            failure = ChiefError.wentWrong()
                            phase = AgentsPhase.FAILED
                        }
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw e
            } catch (cancelled: CancellationException) {
                // A cancellation while this context is still active came from inside the reads, so
                // the latest still-loading load is marked FAILED. When the caller itself was
                // cancelled, the state is left alone.
                if (context.isActive) {
                    try {
                        if (gen == generation && phase == AgentsPhase.LOADING) {
                            failure = ChiefError.wentWrong()
                            phase = AgentsPhase.FAILED
                        }
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancelled
            }
        } ?: return
        // Checked again after the side reads, since a newer load may have begun while they ran.
        if (gen != generation) return
        val readFleet = answers.fleet.value
        // Each side read replaces its state only on success. The first failure is kept in order:
        // list, fleet, cards, runs, settings.
        if (readFleet != null) fleet = readFleet else firstFailure = firstFailure ?: answers.fleet.failure
        val readCards = answers.cards.value
        if (readCards != null) cards = readCards else firstFailure = firstFailure ?: answers.cards.failure
        val readRuns = answers.runs.value
        if (readRuns != null) runEvents = readRuns else firstFailure = firstFailure ?: answers.runs.failure
        // Settings are applied only if no newer load or reset has moved settingsGeneration.
        if (settingsGen == settingsGeneration) {
            val readSettings = answers.settings.value
            if (readSettings != null) {
                assistant = readSettings
            } else {
                firstFailure = firstFailure ?: answers.settings.failure
            }
        }
        when (val read = answers.systems) {
            is PlaceRead.Got -> {
                systems = read.got.keys
                systemLevels = read.got.levels
                systemSetups = read.got.setups
                systemsUnread = false
            }
            is PlaceRead.Failed -> systemsUnread = true
        }
        partial = if (phase == AgentsPhase.LOADED) firstFailure else null
        checkInvariant()
        // Published names are read at most once every half hour.
        val readAt = releasesReadAt
        // Half an hour is 1_800_000_000_000 ns. For example, a stamp made 10 minutes ago gives a
        // difference of 600_000_000_000, so the read is skipped.
        if (readAt != null && System.nanoTime() - readAt < 1_800_000_000_000L) return
        // Stamped before the read, so whatever this read returns, the next half hour skips it.
        releasesReadAt = System.nanoTime()
        val names = place.publishedReleases()
        if (gen != generation) return
        // An empty answer keeps the names already known.
        if (names.isNotEmpty()) published = names
        checkInvariant()
    }

    /** Runs one named action at a time, then reloads when it worked. */
    private suspend fun act(
        name: String,
        api: ChiefApi,
        entity: Triple<String, String, JsonObject>? = null,
        work: suspend () -> String,
    ) {
        pre(name.isNotEmpty()) { "an action has a name" }
        // A second call under a busy name returns without touching notice or making a request.
        if (name in busy) return
        // The account at the start. After a reset, the cut-off notices and the busy release below
        // are skipped for the old account.
        val started = account
        notice = null
        busy = busy + name
        val done = try {
            checkInvariant()
            val sync = this.sync
            val context = coroutineContext
            try {
                // placeAttempt turns the work's outcome into Got or Failed. actDone is given the
                // sync engine and the optional kind, id and fields triple along with the work.
                placeAttempt { actDone(sync, entity, api, work) }
            } catch (e: Throwable) {
                try {
                    if (Boundary.fails(e)) {
                        try {
                            // A fault Boundary counts as failing gives the cut-off notice, but
                            // only while the caller runs and the account is unchanged. The
                            // exception is still rethrown.
                            if (context.isActive && started == account) notice = cutOffNotice()
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw e
                } catch (cancelled: CancellationException) {
                    // As in load, a cancellation while this context is still active came from
                    // inside the work and is reported. When the caller was cancelled, notice is
                    // left alone.
                    if (context.isActive) {
                        try {
                            if (started == account) notice = cutOffNotice()
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw cancelled
                }
            }
        } finally {
            // Released in finally, so a failed or thrown action still frees its button. Skipped
            // after a reset, which has already emptied busy.
            if (started == account) busy = busy - name
        }
        when (done) {
            is PlaceRead.Got -> {
                // The words the work returned become the ok notice, then the place reloads to show
                // the change.
                notice = AgentsNotice(done.got, true)
                load(api)
            }
            is PlaceRead.Failed -> notice = AgentsNotice(done.error.message, false, done.error.openUrl)
        }
        checkInvariant()
    }

    /** Like [act], and hands back what the action made, or null when it did not. */
    private suspend fun <T> perform(name: String, api: ChiefApi, work: suspend () -> Pair<T, String>): T? {
        // Same busy, notice and cut-off handling as act. The work returns what it made with the
        // words to show, and only what it made is handed back.
        pre(name.isNotEmpty()) { "an action has a name" }
        if (name in busy) return null
        val started = account
        notice = null
        busy = busy + name
        val done = try {
            checkInvariant()
            val context = coroutineContext
            try {
                placeAttempt { work() }
            } catch (e: Throwable) {
                try {
                    if (Boundary.fails(e)) {
                        try {
                            if (context.isActive && started == account) notice = cutOffNotice()
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw e
                } catch (cancelled: CancellationException) {
                    if (context.isActive) {
                        try {
                            if (started == account) notice = cutOffNotice()
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw cancelled
                }
            }
        } finally {
            if (started == account) busy = busy - name
        }
        val made = when (done) {
            is PlaceRead.Got -> {
                notice = AgentsNotice(done.got.second, true)
                // Reloads before handing back, so the caller sees the place with the new item.
                load(api)
                done.got.first
            }
            is PlaceRead.Failed -> {
                notice = AgentsNotice(done.error.message, false, done.error.openUrl)
                null
            }
        }
        checkInvariant()
        return made
    }

    public suspend fun connect(request: AgentConnectRequest, quiet: Boolean, api: ChiefApi): AgentConnection? {
        // Taken before perform, so connectMade can tell whether the account changed while it ran.
        val started = account
        val made = perform("connect", api) {
            connectMade(api, request, started, this)
        } ?: return null
        // A quiet connect skips the approval step and returns the connection as soon as it is
        // made.
        if (quiet) {
            checkInvariant()
            return made
        }
        val context = coroutineContext
        val approval = try {
            // The approval step runs outside perform, so it is not in busy and does not reload.
            placeAttempt { connectApproval(api, made) }
        } catch (e: Throwable) {
            try {
                if (Boundary.fails(e)) {
                    try {
                        if (context.isActive) notice = cutOffNotice()
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw e
            } catch (cancelled: CancellationException) {
                if (context.isActive) {
                    try {
                        notice = cutOffNotice()
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancelled
            }
        }
        // A failed approval does not undo the connection. It is still returned, and the notice
        // says it will ask first.
        if (approval is PlaceRead.Failed) {
            notice = AgentsNotice(
                "${made.agent.name} is ready, and asks you before it hands out a cap: ${approval.error.message}",
                false,
            )
        }
        checkInvariant()
        return made
    }

    public suspend fun readWork(api: ChiefApi, deviceId: String): WorkView? {
        // A one-off read: nothing is marked busy and nothing reloads. A failure leaves a notice
        // and gives null.
        pre(AgentsPlaceApi.isUuid(deviceId)) { "a computer by its device id" }
        val context = coroutineContext
        val got = try {
            placeAttempt { readWorkGot(api, deviceId) }
        } catch (e: Throwable) {
            try {
                if (Boundary.fails(e)) {
                    try {
                        if (context.isActive) notice = cutOffNotice()
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw e
            } catch (cancelled: CancellationException) {
                if (context.isActive) {
                    try {
                        notice = cutOffNotice()
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cancelled
            }
        }
        return when (got) {
            is PlaceRead.Got -> got.got
            is PlaceRead.Failed -> {
                notice = AgentsNotice(got.error.message, false, got.error.openUrl)
                null
            }
        }
    }

    /** Pauses every standing routine: `null` until resumed, a deadline otherwise. */
    public suspend fun pauseAll(api: ChiefApi, until: Instant?) {
        pre(until == null || until.isAfter(Instant.now())) { "a pause ends in the future" }
        // The top-level function is named in full because an unqualified call with these arguments
        // would resolve to this member and recurse. The same applies to the other fully named
        // calls below.
        act("pause-all", api) { ai.selrira.chief.places.agents.pauseAll(api, until) }
    }

    public suspend fun resumeAll(api: ChiefApi) {
        act("resume-all", api) { ai.selrira.chief.places.agents.resumeAll(api) }
    }

    public suspend fun renameComputer(api: ChiefApi, device: String, name: String) {
        val clean = name.trim()
        // The trimmed name is checked here, so an unusable name gets a notice and no request.
        if (clean.isBlank() || clean.length > 80) {
            notice = AgentsNotice("Say what you call it, in 80 characters or fewer.", false)
            return
        }
        act(
            "rename:${device.lowercase()}",
            api,
            entity = Triple("computer", device, JsonObject(mapOf("name" to JsonPrimitive(clean)))),
        ) {
            // Four arguments resolve to a different function than this three-argument member. It
            // gets both the raw name and the trimmed one.
            renameComputer(api, device, name, clean)
        }
    }

    public suspend fun renameAgent(api: ChiefApi, agentId: String, name: String) {
        pre(AgentsPlaceApi.isUuid(agentId)) { "an agent by Core's id" }
        // One line, 1-80 characters.
        val clean = name.trim()
        // Control characters are refused too, so a pasted newline cannot make a two-line name.
        if (clean.isEmpty() || clean.length > 80 || clean.any { it.isISOControl() }) {
            notice = AgentsNotice("Say what you call it, on one line, in 80 characters or fewer.", false)
            return
        }
        act(
            "rename:${agentId.lowercase()}",
            api,
            entity = Triple("agent", agentId, JsonObject(mapOf("name" to JsonPrimitive(clean)))),
        ) {
            ai.selrira.chief.places.agents.renameAgent(api, agentId, clean)
        }
    }

    /** Renames one of your connections, keyed by the row's own agent ref. */
    public suspend fun renameConnection(api: ChiefApi, row: AgentRowView, name: String) {
        pre(row.actions.rename) { "a row that renames" }
        val clean = name.trim()
        act(
            "rename:${row.ref.lowercase()}",
            api,
            entity = Triple("agent", row.ref, JsonObject(mapOf("name" to JsonPrimitive(clean)))),
        ) {
            renameConnectionReply(api, row, name, clean)
        }
    }

    /** Renames one of an agent system's own agents, by the id it got when it joined. */
    public suspend fun renameSystemAgent(
        api: ChiefApi,
        key: SystemKey,
        agent: SystemAgent,
        name: String,
    ) {
        pre(key.agents.any { it.name == agent.name }) { "one of the key's own agents" }
        // A missing id becomes an empty string, which fails the UUID precondition on the next
        // line.
        val agentId = agent.agentId ?: ""
        pre(agent.renames && AgentsPlaceApi.isUuid(agentId)) { "an agent that joined, by its id" }
        val spelling = name.trim()
        // Length and line breaks get separate notices. For example, a name with a tab is refused
        // by the second check.
        if (spelling.isEmpty() || spelling.length > 80) {
            notice = AgentsNotice("Say what you call it, in 80 characters or fewer.", false)
            return
        }
        if (spelling.any { it.isISOControl() }) {
            notice = AgentsNotice("A name is one line of text.", false)
            return
        }
        // Every change to one system key shares this busy name, so only one of them runs at a
        // time.
        act("system:${key.keyId}", api) {
            renameSystemAgentReply(api, agentId, spelling)
        }
    }

    /** Sets which face speaks for an agent, or clears it with null. */
    public suspend fun setFace(
        api: ChiefApi,
        agent: AgentSummary,
        tool: String?,
    ) {
        // Your own Chief's face cannot be changed here.
        pre(agent.agentKind != AgentKind.ASSISTANT) { "Chief keeps its halo" }
        act("face:${agent.id.lowercase()}", api) {
            saveFace(api, agent, tool)
        }
    }

    public suspend fun runNow(api: ChiefApi, agent: AgentSummary) {
        pre(agent.agentKind == AgentKind.STANDING) { "only a standing agent is woken" }
        act("wake:${agent.id.lowercase()}", api) {
            api.runNow(agent)
        }
    }

    public suspend fun setConnectionPaused(api: ChiefApi, row: AgentRowView, paused: Boolean) {
        pre(row.actions.pause) { "a row that pauses" }
        // Job rows are flagged so the pause call can treat them apart from other rows.
        val job = row.kind == RowKind.JOB
        act("pause:${row.ref.lowercase()}", api) {
            setConnectionPaused(paused, api, row, job)
        }
    }

    public suspend fun setGrant(
        api: ChiefApi,
        target: String,
        name: String,
        choice: AgentKeysChoice? = null,
        on: Boolean? = null,
    ) {
        pre(target.isNotEmpty() && name.isNotEmpty()) { "whose grant" }
        // The "grant:" busy name is also used by giveAllConnections, so the two cannot run for the
        // same target at once.
        act("grant:${target.lowercase()}", api) {
            saveGrant(api, target, choice, on, name)
        }
    }

    /** Gives [name] all the person's connections, held for undo while Core waits to apply it. */
    public suspend fun giveAllConnections(api: ChiefApi, target: String, name: String, reread: suspend () -> Unit) {
        // act's busy and cut-off handling, written out without the reload or the invariant check
        // before the request.
        pre(target.isNotEmpty() && name.isNotEmpty()) { "whose grant" }
        val key = "grant:${target.lowercase()}"
        if (key in busy) return
        val started = account
        notice = null
        busy = busy + key
        val done = try {
            val context = coroutineContext
            try {
                placeAttempt { api.agentsPlace.giveAllConnections(target) }
            } catch (e: Throwable) {
                try {
                    if (Boundary.fails(e)) {
                        try {
                            if (context.isActive && started == account) notice = cutOffNotice()
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw e
                } catch (cancelled: CancellationException) {
                    if (context.isActive) {
                        try {
                            if (started == account) notice = cutOffNotice()
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw cancelled
                }
            }
        } finally {
            if (started == account) busy = busy - key
        }
        when (done) {
            is PlaceRead.Got -> {
                // A held answer means Core applies the grant later, so an undo hold is shown until
                // then. A null answer means the grant applied at once.
                val held: HeldAllow? = done.got
                if (held != null) {
                    holdAllConnections(api, target, name, held.effectiveAtMs, reread)
                } else {
                    notice = AgentsNotice("$name may use all your connections now.", true)
                }
            }
            is PlaceRead.Failed -> notice = AgentsNotice(done.error.message, false, done.error.openUrl)
        }
        checkInvariant()
    }

    /** Shows a hold Core still keeps, unless one is already shown or its time has passed. */
    public fun showHeldAllConnections(
        api: ChiefApi,
        target: String,
        name: String,
        effectiveAtMs: Long,
        reread: suspend () -> Unit,
    ) {
        // Nothing is shown if a hold under this key is already on screen or its time has passed.
        if (HeldAllows.entry(allConnectionsKey(target)) == null && effectiveAtMs > System.currentTimeMillis()) {
            holdAllConnections(api, target, name, effectiveAtMs, reread)
        }
    }

    private fun holdAllConnections(
        api: ChiefApi,
        target: String,
        name: String,
        effectiveAtMs: Long,
        reread: suspend () -> Unit,
    ) {
        // The hold is filed under the target's key with its label and the time Core applies it.
        // Its undo calls undoAllConnectionsFor, its error handler runs applyHoldError and then the
        // invariant check, and reread is passed last.
        HeldAllows.hold(
            allConnectionsKey(target),
            "Gave $name all your connections",
            effectiveAtMs,
            { undoAllConnectionsFor(api, target); null },
            { e ->
                applyHoldError(e, reread)
                checkInvariant()
            },
            { reread() },
        )
    }

    public suspend fun resumeConnection(api: ChiefApi, ref: String, name: String) {
        pre(AgentsPlaceApi.isRef(ref) && name.isNotEmpty()) { "a connection by its agent" }
        // Shares the "pause:" busy name with setConnectionPaused, so pausing and resuming one
        // connection never overlap.
        act("pause:${ref.lowercase()}", api) {
            ai.selrira.chief.places.agents.resumeConnection(api, ref, name)
        }
    }

    /** Keeps a connection just made, to show its code once. */
    @JvmName("keepIssued")
    public fun setIssued(connection: AgentConnection) {
        issued = connection
        checkInvariant()
    }

    /** Whether a wait for a computer or an app to appear has gone on long enough to stop looking. */
    public fun waitedLongEnough(what: String, elapsedNanos: Long): Boolean {
        pre(what == "computer" || what == "app") { "a computer or an app" }
        // Both waits stop looking after 60 s, which is 60_000_000_000 ns.
        return elapsedNanos >= 60_000_000_000L
    }

    public fun forgetIssued() {
        issued = null
        // The app baseline goes with the connection, so the next connect starts a new comparison.
        addBaselines.remove("app")
        checkInvariant()
    }

    // Hands back what allowAgent made, or null when it failed or the action was already busy.
    public suspend fun allow(decision: AgentAllowDecision, api: ChiefApi) =
        perform("allow", api) { allowAgent(api, decision) }

    public suspend fun revoke(agent: AgentSummary, forget: Boolean, api: ChiefApi) {
        pre(agent.agentKind != AgentKind.ASSISTANT) { "the person's assistant is not revoked here" }
        val standing = agent.agentKind == AgentKind.STANDING
        act("revoke:${agent.id.lowercase()}", api) {
            api.revoke(agent, forget, standing)
        }
        // After the reload, a revoked agent that has gone from the list stops being the chosen
        // one.
        if (chosen == agent.id && agents.none { it.id == agent.id }) chosen = null
        checkInvariant()
    }

    public suspend fun pauseComputer(api: ChiefApi, deviceId: String, name: String, until: Instant?) {
        pre(AgentsPlaceApi.isUuid(deviceId) && name.isNotEmpty()) { "a computer, by its device id and name" }
        pre(until == null || until.isAfter(Instant.now())) { "a pause ends in the future" }
        // Pause, resume and work changes share the "machine:" busy name, so only one runs per
        // computer. The entity carries the paused flag being set.
        act(
            "machine:${deviceId.lowercase()}",
            api,
            entity = Triple("computer", deviceId, JsonObject(mapOf("paused" to JsonPrimitive(true)))),
        ) {
            // Resolves to a different function: the argument order and types differ from this
            // member.
            pauseComputer(api, deviceId, until, name)
        }
    }

    public suspend fun restartComputer(api: ChiefApi, deviceId: String) {
        pre(AgentsPlaceApi.isUuid(deviceId)) { "a computer, by its device id" }
        act("restart:${deviceId.lowercase()}", api) {
            ai.selrira.chief.places.agents.restartComputer(api, deviceId)
        }
    }

    public suspend fun resumeComputer(api: ChiefApi, deviceId: String, name: String) {
        pre(AgentsPlaceApi.isUuid(deviceId) && name.isNotEmpty()) { "a computer, by its device id and name" }
        act(
            "machine:${deviceId.lowercase()}",
            api,
            entity = Triple("computer", deviceId, JsonObject(mapOf("paused" to JsonPrimitive(false)))),
        ) {
            ai.selrira.chief.places.agents.resumeComputer(api, deviceId, name)
        }
    }

    /** Pauses a computer for [seconds], or until resumed when null. */
    public suspend fun pause(api: ChiefApi, deviceId: String, view: ComputerView, seconds: Long?) =
        PauseComputerAction(this, api, deviceId, view, seconds)()

    public suspend fun resume(api: ChiefApi, deviceId: String, view: ComputerView) =
        ResumeComputerAction(this, api, deviceId, view)()

    /** Resumes the connection of the Chief on a computer. */
    public suspend fun resumeAgent(api: ChiefApi, agentId: String, view: ComputerView) =
        ResumeConnectionAction(this, api, agentId, view)()

    public suspend fun setMachineName(api: ChiefApi, deviceId: String, name: String) =
        ComputerPageRenameComputerAction(this, api, deviceId, name)()

    public suspend fun setAgentName(api: ChiefApi, agentId: String, name: String) =
        ComputerPageRenameAgentAction(this, api, agentId, name)()

    /** Session history, filtered to the computer [view]. */
    public fun openSessions(view: ComputerView, openPlace: (Place) -> Unit) {
        // Set before switching places, so the sessions place can filter to this computer.
        sessionsMachine = view.sessionsMachine
        openPlace(Place.SESSIONS)
    }

    public suspend fun setWork(api: ChiefApi, deviceId: String, name: String, change: MachineWorkChange) {
        pre(AgentsPlaceApi.isUuid(deviceId) && name.isNotEmpty()) { "a computer, by its device id and name" }
        pre(!change.isEmpty) { "a change changes something" }
        act("machine:${deviceId.lowercase()}", api) {
            saveWork(api, deviceId, change, name)
        }
    }

    public suspend fun <T> changeWork(api: ChiefApi, deviceId: String, said: String, work: suspend () -> T): T? {
        pre(AgentsPlaceApi.isUuid(deviceId) && said.isNotEmpty()) { "a computer, and what is done in words" }
        // The work's result comes back through perform, so a failure gives null and a notice.
        return perform("work:${deviceId.lowercase()}", api) { ai.selrira.chief.places.agents.changeWork(work, said) }
    }

    public fun systemLevel(level: AgentSystemLevel): SystemLevelInfo {
        // `first` would throw without a match, but the invariant keeps one entry for every level.
        val info = systemLevels.first { it.level == level }
        check(ContractKind.POSTCONDITION, info.level == level) { "the level asked for" }
        return info
    }

    public suspend fun addSystemServer(api: ChiefApi, system: String, name: String, host: String, token: String) =
        perform("system:add", api) { ai.selrira.chief.places.agents.addSystemServer(api, system, name, host, token) }

    public suspend fun lookForSystems(api: ChiefApi) =
        perform("system:look", api) { ai.selrira.chief.places.agents.lookForSystems(api) }

    /** Adds a server of [system] the way [connectSystem] does; the approval still asked for, if any. */
    public suspend fun addServer(
        api: ChiefApi,
        system: String,
        url: String,
        apiKey: String,
        agent: String,
        asked: ServerAdd.Approval?,
    ): ServerAdd.Approval? {
        // connectSystem works on state holders. Plain values are wrapped for it, and the approval
        // it leaves is returned.
        val approval = mutableStateOf(asked)
        connectSystem(this, api, system, approval, mutableStateOf(url), mutableStateOf(apiKey), mutableStateOf(agent), mutableStateOf(false))
        return approval.value
    }

    /** "Check again": looks for agent systems, and says what was found. */
    public suspend fun check(api: ChiefApi): String? {
        // Starts empty; runSystemLookup writes what was found into it.
        val checked = mutableStateOf<String?>(null)
        runSystemLookup(this, api, checked)
        return checked.value
    }

    public suspend fun joinSystem(api: ChiefApi, key: SystemKey, choices: List<SystemAgentChoice>) =
        run {
            // The check covers every choice; an empty list passes it.
            pre(choices.all { choice -> key.agents.any { it.name == choice.name } }) { "only the key's own agents" }
            perform("system:${key.keyId}", api) { summarizeJoin(api, key, choices) }
        }

    public suspend fun changeSystemAgent(
        api: ChiefApi,
        key: SystemKey,
        agent: SystemAgent,
        change: SystemAgentChange,
    ) {
        pre(key.agents.any { it.name == agent.name }) { "one of the key's own agents" }
        // Pause and resume keep the agent joined at its level and flip only paused. Remove sets
        // joined to false and keeps its paused state.
        val (choice, said) = when (change) {
            SystemAgentChange.Pause ->
                SystemAgentChoice(agent.name, agent.joined, agent.level, true) to "${agent.shownName} is paused."
            SystemAgentChange.Resume ->
                SystemAgentChoice(agent.name, agent.joined, agent.level, false) to "${agent.shownName} is resumed."
            SystemAgentChange.Remove ->
                SystemAgentChoice(agent.name, false, agent.level, agent.paused) to
                    "${agent.shownName} no longer joins Chief. Its caps stop reaching it."
        }
        act("system:${key.keyId}", api) {
            changeSystemAgent(api, key, choice, said)
        }
    }

    public suspend fun setSystemAside(api: ChiefApi, key: SystemKey) {
        act("system:${key.keyId}", api) {
            saveSystemAside(api, key)
        }
    }

    public fun dismissNotice() {
        notice = null
        checkInvariant()
    }

    public fun keepDraft(draft: FeedbackDraft) {
        // Replaces any draft already kept for the same target.
        feedbackDrafts = feedbackDrafts + (draft.target.id to draft)
        checkInvariant()
    }

    public fun discardDraft(target: FeedbackTarget) {
        feedbackDrafts = feedbackDrafts - target.id
        checkInvariant()
    }

    public companion object {
        /** The undo-hold key of a grant of all connections. */
        public fun allConnectionsKey(target: String): String {
            pre(target.isNotEmpty()) { "a grant" }
            // For example, a target of "ABC" gives "grant_keys:abc", so one grant always maps to
            // the same hold key.
            return "grant_keys:${target.lowercase()}"
        }

        /** Sleeps [millis], then says whether the caller is still running. */
        public suspend fun nap(millis: Long): Boolean {
            pre(millis > 0) { "a pause of some length" }
            // delay throws if the coroutine is cancelled while it waits. Otherwise the active flag
            // is read after waking.
            delay(millis)
            return coroutineContext.isActive
        }
    }
}
