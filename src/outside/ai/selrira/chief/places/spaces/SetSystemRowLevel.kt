package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.client.places.SpaceSystemLevel

// Sets a system's level from its row, with no end time.
suspend fun setSystemRowLevel(model: SpacesModel, levels: SpaceAgentLevels, system: SpaceSystemLevel, level: String) {
    // The setSystemLevel result is ignored, and no back navigation follows a row change.
    model.setSystemLevel(levels.spaceId, system, level, null)
}
