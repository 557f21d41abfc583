/*
 * Asks the model to set an agent's level in a space to an offered level, with a note naming the
 * offer.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.client.places.SpaceLevelChange
import ai.selrira.chief.client.places.SpaceLevelOffer

suspend fun pickLevel(model: SpacesModel, levels: SpaceAgentLevels, agent: SpaceAgentChoice, offer: SpaceLevelOffer, raises: Boolean) {
    val change = SpaceLevelChange(levels.spaceId, agent.agent, offer.level)
    val note = LevelChoiceWords.raisedTo(offer.name)
    // The Boolean from setLevel is dropped, so nothing here reacts to acceptance.
    model.setLevel(change, raises, note)
}
