/*
 * Holds what handling a picked level offer needs, and for each offer passed in calls
 * levelOfferPicked with the stored values plus that offer.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.client.places.SpaceLevelOffer
import androidx.compose.runtime.MutableState

class LevelChoiceLambda29(
    val computerName: String,
    val model: SpacesModel,
    val onDone: (String, String?) -> Unit,
    val choice: SpaceAgentChoice,
    val levels: SpaceAgentLevels,
    val state: MutableState<String?>,
) : (SpaceLevelOffer) -> Unit {
    override fun invoke(offer: SpaceLevelOffer) {
        // The offer goes last, after the captured values.
        levelOfferPicked(computerName, model, onDone, choice, levels, state, offer)
    }
}
