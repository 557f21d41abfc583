/*
 * Maps each AgentPane value to the composable that draws it, so one drawer can show any step of an
 * agent's drill-down. Every branch shares the same page and agents models, api client and agent
 * summary, and differs only in which navigation callbacks it gets. push lays a new pane on top,
 * back steps off the current one, done ends a task, and close shuts the whole drawer. Some panes
 * receive push and so can lead on to further panes.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.reach
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/**
 * One agent's drill-down: renders whichever pane sits on top of the drawer's stack.
 */
internal class AgentPaneContent(
    private val page: AgentPageModel,
    private val model: AgentsModel,
    private val api: ChiefApi,
    private val agent: AgentSummary,
    private val done: () -> Unit,
    private val openPage: (String) -> Unit,
    private val row: AgentRow,
    private val push: (AgentPane) -> Unit,
    private val openCap: (String) -> Unit,
    private val back: () -> Unit,
    private val learned: LearnedHolder,
    /** Close the whole drawer — called before a computer is opened. */
    private val close: () -> Unit,
    /** Handed to the computer-access pane. */
    private val scope: CoroutineScope,
    private val openSpace: (String) -> Unit,
) : @Composable (AgentPane) -> Unit {

    @Composable
    override fun invoke(pane: AgentPane) {
        when (pane) {
            // Job, Schedule, GiveAccess, Engine and Limit finish through done, while InSpace,
            // AddTo, ChooseReading, MemoryFile and ComputerAccess finish through back.
            AgentPane.Job -> JobPane(page, model, api, agent, done)

            AgentPane.Schedule -> SchedulePane(page, model, api, agent, openPage, done)

            AgentPane.SpacesCaps -> {
                // Spaces and granted tools on one page; "give access" pushes the GiveAccess pane.
                SpacesCapsPane(
                    row = row,
                    page = page,
                    model = model,
                    api = api,
                    open = push,
                    openCap = openCap,
                    openPage = openPage,
                    giveAccess = { push(AgentPane.GiveAccess) },
                )
            }

            AgentPane.GiveAccess -> GiveAccessPane(
                page = page,
                model = model,
                api = api,
                agent = agent,
                openPage = openPage,
                done = done,
            )

            is AgentPane.InSpace -> InSpacePane(row, pane.spaceId, back)

            // The pane reports the space picked, and its spaceId and name become an InSpace pane
            // pushed on top, so the user lands inside that space.
            AgentPane.AddToSpace -> AddToSpacePane(row, page, api) { push(AgentPane.InSpace(it.spaceId, it.name)) }

            is AgentPane.AddTo -> AddToPane(row = row, spaceId = pane.spaceId, done = back)

            // What others can do to the agent; shown only when the detail carries a reach.
            AgentPane.Reach -> page.detail?.let { detail ->
                val reach = detail.reach
                // If either the detail or its reach is null, this branch draws nothing and the
                // pane stays blank.
                if (reach != null) ReachSection(page, api, agent, reach, openCap, openSpace)
            }

            AgentPane.MemoryReading -> MemoryReadingPane(page, model, api, agent, learned, push, openPage)

            AgentPane.ChooseReading -> ChooseReadingPane(page, model, api, agent, openPage, back)

            // The same files list is reused under RawFiles below, with the same push callback.
            AgentPane.MemoryFiles -> MemoryFilesPart(page, push)

            is AgentPane.MemoryFile -> MemoryFilePane(page, model, api, agent, pane.head,
                done = back,
            )

            AgentPane.Authority -> AuthorityPane(page, model, api, agent, push)

            AgentPane.TakenOn -> TakenOnPane(page, api, agent)

            // Picking a device closes the drawer, then opens that computer.
            AgentPane.WhereRuns -> {
                // close runs before the route is pushed, so the drawer is gone when the computer
                // opens. The id is lowercased first, so "Mac-01" is routed as "mac-01".
                val onDevice: (String) -> Unit = { id ->
                    close()
                    model.push(AgentsRoute.Computer(id.lowercase()))
                }
                WhereRunsPane(row, page, model, push, onDevice)
            }

            // This is the only pane that is given the drawer's coroutine scope.
            AgentPane.ComputerAccess -> ComputerAccessPane(page, model, api, agent, scope,
                openPage, back,
            )

            AgentPane.Advanced -> AdvancedPane(page, learned, api, agent, push)

            AgentPane.Engine -> EnginePane(page, model, api, agent, openPage, done)

            AgentPane.Limit -> LimitPane(page, model, api, agent, done)

            // Instructions followed by the learned memory files.
            AgentPane.RawFiles -> {
                InstructionsPart(page, api, agent)
                // The heading's top padding separates the learned files from the instructions
                // drawn above it.
                ChiefText(
                    "Learned memory",
                    style = ChiefType.compact,
                    color = Chief.colors.text,
                    modifier = Modifier.padding(top = Tokens.Space.s3),
                )
                MemoryFilesPart(page, push)
            }
        }
    }
}
