package ai.selrira.chief.client.places

import kotlinx.serialization.json.JsonObject

/**
 * The page read for a world edition.
 *
 * It carries an appeared edition projection, an unchanged revision, or neither.
 */
data class WorldEditionRead(
    val scene: WorldScene,
    val edition: WorldEdition?,
    val unchanged: WorldEditionUnchanged?,
    val text: JsonObject,
    val land: JsonObject?,
)
