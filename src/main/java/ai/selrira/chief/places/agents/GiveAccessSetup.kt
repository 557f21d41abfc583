package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentCapCard
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.CandidateCap
import ai.selrira.chief.client.places.ManagedCapChoice

/**
 * Setup over the existing cards (enabled unless disabled) plus the added caps; opens the page it
 * returns, or closes once the notice is ok.
 */
internal suspend fun giveAccessSetup(
    added: List<CandidateCap>,
    page: AgentPageModel,
    api: ChiefApi,
    agent: AgentSummary,
    model: AgentsModel,
    openPage: (String) -> Unit,
    done: () -> Unit,
    cards: List<AgentCapCard>,
) {
    // Exactly one added cap is named by its title; any other count uses the count wording.
    val s = if (added.size == 1) GiveAccessWords.canUse(added[0].title) else GiveAccessWords.canUseMore(added.size)
    val result = page.setup(api, agent, model, s) { change ->
        change.caps = cards.map { ManagedCapChoice(it.capId, !it.isDisabled) } +
            added.map { ManagedCapChoice(it.capId) }
    }
    // A returned page wins; otherwise close only when the notice reports ok, so a failed setup
    // stays open.
    if (result != null) openPage(result) else if (page.notice?.ok == true) done()
}
