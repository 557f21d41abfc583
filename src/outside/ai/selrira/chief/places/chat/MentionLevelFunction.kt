/*
 * Wraps SpacesModel.mentionLevel as a function that maps a string to its AgentLevel for callers.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.AgentLevel
import ai.selrira.chief.places.spaces.SpacesModel

class MentionLevelFunction(private val model: SpacesModel) : (String) -> AgentLevel {
    override fun invoke(value: String): AgentLevel = model.mentionLevel(value)
}
