/*
 * Wraps SpacesModel.isGuest as a (String) -> Boolean function value for callers.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.places.spaces.SpacesModel

class IsGuestFunction(private val model: SpacesModel) : (String) -> Boolean {
    override fun invoke(value: String): Boolean = model.isGuest(value)
}
