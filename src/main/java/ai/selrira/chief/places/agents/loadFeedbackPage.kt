package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.feedback

/** Next or first page of feedback. */
suspend fun ChiefApi.loadFeedbackPage(agent: AgentSummary, more: Boolean, model: AgentPageModel) =
    agentsPlace.feedback(agent.reference, if (more) model.feedbackCursor else null)
