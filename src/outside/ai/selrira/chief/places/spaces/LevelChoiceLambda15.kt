/*
 * Packs every value a level choice needs into a no-argument callable, so a click can later run
 * levelChoiceClicked with exactly what it was built with. The MutableState holders are the same
 * objects the caller holds, so any change made through them is seen there too.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.client.places.SpaceLevelOffer
import ai.selrira.chief.client.places.SpaceSandboxLimits
import androidx.compose.runtime.MutableState

class LevelChoiceLambda15(
    val choice: SpaceAgentChoice,
    val computerName: String,
    val raises: Boolean,
    val levels: SpaceAgentLevels,
    val levelName: String,
    val options: List<SpaceLevelOffer>,
    val index: Int?,
    val sandboxLimits: SpaceSandboxLimits,
    val model: SpacesModel,
    val prompt: String,
    val caption: String,
    val onConfirm: (String, String?) -> Unit,
    val levelState: MutableState<String?>,
    val limitState: MutableState<String>,
    val nameState: MutableState<String>,
    val openState: MutableState<String?>,
    val onBack: () -> Unit,
) : () -> Unit {
    /**
     * Passes the fields in declaration order; several share a type (Strings, MutableStates), so a
     * reordering would still compile but silently swap values.
     */
    override fun invoke(): Unit = levelChoiceClicked(choice, computerName, raises, levels, levelName, options, index, sandboxLimits, model, prompt, caption, onConfirm, levelState, limitState, nameState, openState, onBack)
}
