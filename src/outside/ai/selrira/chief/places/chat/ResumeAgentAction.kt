/*
 * A suspending wrapper that resumes an agent through ChatModel.resumeAgent.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryAgent

internal suspend fun resumeAgentAction(model: ChatModel, agent: DirectoryAgent) =
    model.resumeAgent(agent)
