/*
 * Captures a system's level and its context, then hands each chosen new level and optional end
 * time to systemLevelPicked.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.client.places.SpaceSystemLevel

class LevelChoiceLambda41(
    val level: SpaceSystemLevel,
    val model: SpacesModel,
    val onDone: (String, String?) -> Unit,
    val choice: SpaceAgentChoice,
    val levels: SpaceAgentLevels,
) : (String, String?) -> Unit {
    override fun invoke(newLevel: String, until: String?) {
        // A null until is passed on unchanged.
        systemLevelPicked(level, model, onDone, choice, levels, newLevel, until)
    }
}
