package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.theme.Chief
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * The Agents place, showing whichever part is selected, with that part's page stack on top.
 *
 * @param api The connected client, used to load each part and to open its pages.
 * @param part Which part of the place to show.
 * @param links Callbacks that jump into other places.
 */
@Composable
fun AgentsPlace(
    model: AgentsModel,
    api: ChiefApi,
    part: AgentsPart,
    links: AgentsLinks,
) {
    val chief = Chief.colors
    // Mark the part as on screen before anything renders.
    model.enter(part)

    // Sessions hands off to its own directory place wholesale, so the agent list and the page
    // stack below are never its concern.
    if (part == AgentsPart.SESSIONS) {
        // Take the handed-over machine once, then clear it on the model so it is not reused.
        val machine = remember { model.sessionsMachine }
        // The effect runs only after this composition is applied, so the remember above has
        // already captured the machine; later recompositions read the remembered value, not the
        // cleared field.
        LaunchedEffect(Unit) { model.sessionsMachine = null }
        Box(
            Modifier
                .fillMaxSize()
                .background(chief.bg)
                .statusBarsPadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            SessionDirectoryPlace(api, links.openSession, machine)
        }
        return
    }
    // Messages hands off the same way Sessions does.
    if (part == AgentsPart.MESSAGES) {
        MessagesPlace(api)
        return
    }
    // Re-fetch when the server changes, then open whatever is pending.
    val server = api.server
    // Keyed on the server, so switching servers restarts this effect; openPending is called only
    // after load returns.
    LaunchedEffect(server) {
        model.load(api)
        model.openPending()
    }

    val row = model.chosen
    // Checks run in a fixed order: an open run wins over a chosen agent, which wins over the page
    // stack, and each branch returns so only one view is shown.
    model.openRun?.let { runId ->
        // The run page is titled with its agent's handle, or "Agents" when there is none.
        val title = if (row != null) model.row(row)?.agent?.handle ?: "Agents" else "Agents"
        BackHandler { onRunBackPressed(model) }
        // Keyed on the run id, so opening a different run discards the previous run page's
        // remembered state.
        key(runId) {
            RunPageView(
                runId,
                model,
                api = api,
                backTitle = title,
                back = { onRunClose(model) },
                onAgent = links.openLink,
                openAgent = { slug -> onRunLinkSelected(model, slug) },
            )
        }
        return
    }

    // An agent page takes the list's place, so it claims the system back like the run above.
    if (row != null) {
        // Registered for both the agent page and the revoked card, so back always goes through the
        // model here.
        BackHandler { onAgentBackPressed(model) }
        val chosen = model.row(row)
        when {
            // An assistant opens no page of its own; it is opened through the model instead,
            // keyed on its id.
            chosen?.agent?.agentKind == AgentKind.ASSISTANT -> {
                val servingId = chosen.id
                // Keyed on the id so openAgent is called once per assistant, not on every
                // recomposition; this branch draws nothing itself.
                LaunchedEffect(servingId) { model.openAgent(chosen.id) }
            }
            chosen != null ->
                key(chosen.id) {
                    AgentPageView(
                        chosen,
                        model,
                        api,
                        onOpenPulse = links.openConversation,
                        onOpenConversation = { id -> onConversationOpened(model, id) },
                        onOpenLink = links.openLink,
                        onOpenCapability = links.openCap,
                        onOpenActivity = links.openActivity,
                        onOpenSpace = links.openSpace,
                        onClose = { onAgentPageClose(model) },
                    )
                }
            // The agent no longer exists, so show a card instead of its page.
            else ->
                NotHerePage(
                    "This agent was revoked or retired. Your other agents are in the list.",
                    back = { onRevokedDismiss(model) },
                )
        }
        return
    }

    // Only the top of the stack is shown; an empty stack falls back to the list for the current
    // part.
    val page = model.pages.lastOrNull()
    if (page == null) {
        // Computers has its own list; every other part shares the agents list.
        if (part == AgentsPart.COMPUTERS) {
            ComputersList(model, api)
        } else {
            AgentsList(model, api, links)
        }
        return
    }

    // Every page below answers the system back the same way.
    BackHandler(onBack = { onRouteBackPressed(model) })
    // Keyed on the route, so moving to another route drops the previous page's remembered state.
    key(page) {
        when (page) {
            AgentsRoute.Add -> AddPage(model, api, links)
            is AgentsRoute.Where ->
                WhereAgentsRunPage(model, api, page, links)
            is AgentsRoute.AddApp -> AddAppPage(model, api, page.tab)
            is AgentsRoute.AddJob -> NewAgentPage(model, api, page.space)
            is AgentsRoute.SetupReview ->
                AgentSetupReviewPage(model, api, links, page.draftId)
            is AgentsRoute.AddSystem -> AddSystemPage(model, api, page.system, page.tab)
            is AgentsRoute.SystemJoin -> SystemJoinPage(model, api, page.keyId)
            is AgentsRoute.SystemDone ->
                SystemDonePage(model, page.keyId)
            is AgentsRoute.SystemConnect ->
                SystemConnectPage(model, api, page.keyId, page.agent)
            is AgentsRoute.Computer ->
                ComputerPage(
                    page.deviceId,
                    model,
                    api,
                    links = links,
                    title = part.place.title,
                )
            is AgentsRoute.App ->
                AppPage(page.ref, model, api, links = links)
            AgentsRoute.ChiefChange ->
                ChiefChangePage(model, api, openConversation = links.openConversation)
            AgentsRoute.Settings -> AgentsSettingsPage(model, api, links)
        }
    }
}

/** Back from a run: the page under it (the agent's, or the list) shows again. */
private fun onRunBackPressed(model: AgentsModel) = model.closeRun()

private fun onRunClose(model: AgentsModel) = model.closeRun()

/** A run's link to its agent: the run closes and that agent opens. */
private fun onRunLinkSelected(model: AgentsModel, agent: String) {
    model.closeRun()
    model.open(agent)
}

/** Back from an agent's page: the list shows again. */
private fun onAgentBackPressed(model: AgentsModel) = model.closeAgent()

private fun onAgentPageClose(model: AgentsModel) = model.closeAgent()

private fun onRevokedDismiss(model: AgentsModel) = model.closeAgent()

/** A run opened from an agent's page shows over it; back returns to the page. */
private fun onConversationOpened(model: AgentsModel, runId: String) = model.showRun(runId)

private fun onRouteBackPressed(model: AgentsModel) = model.pop()
