/*
 * A suspending wrapper that pauses an agent through ChatModel.pauseAgent.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryAgent

internal suspend fun pauseAgentAction(model: ChatModel, agent: DirectoryAgent) =
    model.pauseAgent(agent)
