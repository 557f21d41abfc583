package ai.selrira.chief.app

import android.app.Application
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentSpace
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.access.AccessModel
import ai.selrira.chief.places.agents.AgentsModel
import ai.selrira.chief.places.agents.AgentsPart
import ai.selrira.chief.places.agents.AgentsRoute
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.memory.MemoryModel
import ai.selrira.chief.places.memory.ProjectsRoute
import ai.selrira.chief.places.stream.StreamFeed
import ai.selrira.chief.places.stream.StreamScope
import ai.selrira.chief.places.waiting.WaitingModel
import ai.selrira.chief.places.world.WorldModel
import ai.selrira.chief.session.AccountScreens
import ai.selrira.chief.session.AuthState
import ai.selrira.chief.session.SettingsStore
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceLink
import ai.selrira.chief.shell.WebLink
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class ChiefAppModel(application: Application) : AndroidViewModel(application), AccountScreens {

    /** A join link waiting for a signed-in account; it is used once, when one is. */
    var pendingJoin: WebLink.Join? = null

    /** The scope every async load runs on. It follows the ViewModel. */
    val scope = viewModelScope + Boundary.work

    /** Where this install keeps its server. */
    val settings: SettingsStore

    /** The chat screen: its spaces, the open space and its discussions. */
    val chat: ChatModel

    /** The Agents place and the routes walked in it. */
    val agents: AgentsModel

    /** The people screen, for one space. */
    val access: AccessModel

    /** The Activity screen's feed, and what it is narrowed to. */
    val stream: StreamFeed

    /** The World place. */
    val world: WorldModel

    /** The Waiting screen and the row being reviewed. */
    val waiting: WaitingModel

    /** The Memory screens, with their projects. */
    val memory: MemoryModel

    /**
     * Accept the pending join link for the signed-in account, then open the joined space's chat.
     * Nothing is shown if the session or account changed while the server answered.
     */
    suspend fun acceptPendingJoin() {
        val join = pendingJoin ?: return
        val account = accountId ?: return
        if (authState != AuthState.SIGNED_IN || joining) return
        // The session is captured here so that, after each suspension, identity comparison shows
        // whether it was replaced meanwhile.
        val client = session
        // The link is cleared before any check or server call, so it is tried at most once, even
        // when it names another server, fails or is abandoned.
        pendingJoin = null
        if (!join.isFor(settings.server.origin)) return
        // Blocks a second accept from starting while one awaits the server; the finally block
        // resets it on every exit, including the early returns.
        joining = true
        try {
            val accepted = client.places.spaces.acceptJoin(join.token)
            // The account may have signed out or switched while the server answered; then the
            // accepted space is not opened in the new session.
            if (session !== client || accountId != account) return
            finishFirstRun(false)
            openConversations()
            // Checked again after openConversations, right before the open space and place change.
            if (session !== client || accountId != account) return
            chat.openSpace(accepted.spaceId)
            place = Place.CONVERSATIONS
            refreshCounts()
        } catch (e: ChiefError) {
            // An error from a replaced session or account is dropped rather than shown to the new
            // one.
            if (session !== client || accountId != account) return
            loadError = when (e.code) {
                ChiefError.Code.NOT_FOUND -> "This join link isn't for the account you're signed in with, or it was used or ran out. Sign in with the address it was sent to."
                ChiefError.Code.CONFLICT -> "This join link was used already, or it ran out. Ask for a new one."
                else -> e.message
            }
        } finally {
            joining = false
        }
        // Holds because pendingJoin was nulled above; it fails only if a caller stored the same
        // link again during the call.
        post(pendingJoin != join) { "a join link is used once" }
    }

    /** Open the place a link points at, if it belongs to the signed-in account. */
    fun open(link: PlaceLink) {
        val account = accountId
        // With no signed-in account the link is opened without checking whom it belongs to.
        if (account != null && !link.matches(account)) {
            loadError = "That link belongs to another Chief account."
            return
        }
        finishFirstRun(false)
        // A Spaces link without a space clears the chosen space, showing the list.
        if (link.place == Place.SPACES && link.space == null) {
            chat.spaces.choose(null)
        }
        val space = link.space
        if (space != null) {
            when (link.place) {
                Place.CONVERSATIONS -> {
                    val message = link.message
                    if (message != null) {
                        chat.openLink(space, message, link.discussion, fromLink = true)
                    } else {
                        chat.openSpace(space, link.discussion, true)
                    }
                }
                Place.PEOPLE -> access.space = space
                else -> chat.spaces.choose(space)
            }
        }
        if (link.place == Place.WORLD) {
            world.open(link.worldSpace, link.worldSelection, link.worldView)
        }
        // Board scope and view are applied whatever place the link names; only the board item
        // depends on the Board place.
        link.board?.let { boardScope = it }
        if (link.place == Place.BOARD) {
            boardItem = link.item
        }
        link.boardView?.let { boardView = it }
        if (link.place == Place.CAPS) {
            capsOpening = link.item
        }
        if (link.place == Place.WAITING) {
            waiting.reviewing = link.review
        }
        if (link.place == Place.AGENTS) {
            agents.enter(AgentsPart.AGENTS)
            link.agentsPage?.let { agents.openPath("/agents/$it") }
            link.item?.let { agents.open(it) }
        }
        if (link.place == Place.PROJECTS) {
            memory.openProjects(
                if (link.projectsUnfiled) ProjectsRoute.Unfiled() else link.item?.let { ProjectsRoute.Project(it) })
        }
        // The place is switched only after the models above are prepared, so the screen opens on
        // the linked state.
        place = link.place
        link.sheet?.let { chat.show(it) }
        // open is not suspending, so counts refresh in the background.
        scope.launch { refreshCounts() }
    }

    fun openCap(capId: String) {
        pre(capId.isNotEmpty()) { "a cap, by its id" }
        this.capsOpening = capId
        place = Place.CAPS
    }

    /**
     * Open the Activity screen narrowed to one agent, by the agent's id. [name] labels the
     * scope; "this agent" when not passed.
     */
    fun openActivityOf(agentId: String, name: String = "this agent") {
        pre(agentId.isNotEmpty() && agentId.length <= 40) { "an agent, by Core's id" }
        stream.narrow(scope = StreamScope(kind = StreamScope.Kind.AGENT, id = agentId, name = name))
        place = Place.ACTIVITY
    }

    /** Open the Activity screen narrowed to one space, by its id. A blank [name] shows as "this space". */
    fun openActivityOfSpace(spaceId: String, name: String) {
        pre(spaceId.isNotEmpty() && spaceId.length <= 40) { "a space, by its id" }
        stream.narrow(
            scope = StreamScope(kind = StreamScope.Kind.SPACE, id = spaceId, name = name.ifBlank { "this space" }))
        place = Place.ACTIVITY
    }

    /** Open a space on the Spaces place. */
    fun openSpace(spaceId: String) {
        pre(spaceId.isNotEmpty() && spaceId.length <= 200) { "a space, by its id" }
        chat.spaces.choose(spaceId)
        place = Place.SPACES
    }

    /** Open Caps on its Add a cap step. */
    fun addCap() {
        capsAdding = true
        place = Place.CAPS
        post(place == Place.CAPS && capsAdding) { "Caps opens on Add a cap" }
    }

    fun makeAgentFor(spaceId: String) {
        pre(spaceId.isNotEmpty() && spaceId.length <= 200) { "a space, by its id" }
        agents.enter(AgentsPart.AGENTS)
        // A space id that AgentSpace does not accept starts New agent with no space.
        agents.addJob(spaceId.takeIf { AgentSpace.isId(it) })
        place = Place.AGENTS
        post(place == Place.AGENTS && agents.pages.lastOrNull() is AgentsRoute.AddJob) { "Agents opens New agent" }
    }

    fun openSitePage(url: String) {
        // Trimming the trailing slash keeps "$origin/" from doubling it when the stored origin
        // already ends in one.
        val origin = settings.server.origin.trimEnd('/')
        // Only bare paths and links on this server's own origin are opened.
        val path = when {
            // A path starting with "//" is excluded because it would name another host, not a path
            // on this server.
            url.startsWith("/") && !url.startsWith("//") -> url
            url.startsWith("$origin/") -> url.removePrefix(origin)
            else -> return
        }
        // "/agentsX" is not matched; only "/agents" exactly, a subpath or a query goes to Agents.
        if (path == "/agents" || path.startsWith("/agents/") || path.startsWith("/agents?")) {
            agents.enter(AgentsPart.AGENTS)
            agents.openPath(path)
            place = Place.AGENTS
            post(place == Place.AGENTS) { "Agents shows" }
        } else {
            handleUrl("$origin$path")
        }
    }

    fun newAgentWithJob() {
        agents.enter(AgentsPart.AGENTS)
        agents.addJob(null)
        place = Place.AGENTS
        post(place == Place.AGENTS && agents.pages.lastOrNull() is AgentsRoute.AddJob) { "Agents opens New agent" }
    }

    fun openAgent(agent: String) {
        pre(agent.isNotEmpty() && agent.length <= 100 + 110) { "an agent, by its id" }
        agents.enter(AgentsPart.AGENTS)
        // "chief" is opened by its page path rather than as an agent id.
        if (agent == "chief") agents.openPath("/agents/chief") else agents.open(agent)
        place = Place.AGENTS
        post(place == Place.AGENTS) { "Agents shows" }
    }
}
