/*
 * Exposes SpacesModel.readsWhen as a string function; a null result becomes an empty string.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.places.spaces.SpacesModel

class ReadsWhenFunction(private val model: SpacesModel) : (String) -> String {
    override fun invoke(value: String): String = model.readsWhen(value).orEmpty()
}
