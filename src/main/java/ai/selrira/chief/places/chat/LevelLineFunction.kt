/*
 * Exposes SpacesModel.levelLine as a string function; a null line becomes an empty string.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.places.spaces.SpacesModel

class LevelLineFunction(private val model: SpacesModel) : (String) -> String {
    override fun invoke(value: String): String = model.levelLine(value).orEmpty()
}
