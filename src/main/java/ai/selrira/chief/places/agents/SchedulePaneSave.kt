package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.AgentEdit
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.ManagedField
import ai.selrira.chief.client.places.ManagedState
import androidx.compose.runtime.MutableState

/** Saves the schedule pane. A changed cadence goes through managed setup when
 * the agent is managed, otherwise through the agent settings. A changed
 * "wakes" flag is saved next, and for agents with an inbox the email wake-up
 * event is set through managed setup as well. The pane closes once every
 * step has succeeded. */
internal suspend fun schedulePaneSave(
    scheduleChanged: Boolean,
    current: ScheduleDraft,
    detail: AgentDetail?,
    managed: ManagedState?,
    page: AgentPageModel,
    api: ChiefApi,
    agent: AgentSummary,
    model: AgentsModel,
    openPage: (String) -> Unit,
    original: ScheduleDraft,
    wakesChanged: Boolean,
    inbox: Boolean,
    done: () -> Unit,
    saving: MutableState<Boolean>,
) {
    try {
        if (scheduleChanged) {
            val typed = current.schedule(detail?.cadence)
            val display = typed?.words ?: "When asked"
            if (managed != null) {
                val operation = page.setup(api, agent, model, "Schedule: $display") {
                    it.cadence = if (typed == null) ManagedField.Clear else ManagedField.Set(typed)
                }
                if (operation != null) openPage(operation)
            } else {
                // A null schedule means "When asked"; cleared is true only when the original draft
                // had a repeat other than ASKED.
                page.saveSettings(AgentEdit(schedule = typed,
                    clearsSchedule = typed == null && original.repeat != Repeat.ASKED), api, agent, model)
            }
        }

        // Only continue while no earlier step reported a failure.
        if (wakesChanged && (page.notice == null || page.notice?.ok == true)) {
            page.saveSettings(AgentEdit(wakeByPeers = current.wakes), api, agent, model)
        }

        // Unlike the step above, this one needs an ok notice, so a null notice skips it.
        if (wakesChanged && inbox && page.notice?.ok == true) {
            val display = if (current.wakes) "When an email arrives in its inbox" else "Emails don't wake it."
            val operation = page.setup(api, agent, model, display) {
                it.events = if (current.wakes) listOf("email") else emptyList()
            }
            if (operation != null) openPage(operation)
        }
    } finally {
        // Reset even when a step throws, so the saving flag never stays on; a thrown error also
        // skips done.
        saving.value = false
    }
    // Closes only when the latest notice is ok; a null notice keeps the pane open.
    if (page.notice?.ok == true) done()
}
