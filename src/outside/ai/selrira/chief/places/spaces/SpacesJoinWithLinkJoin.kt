/*
 * Hands the pasted link text to model.join and suspends until that call returns.
 */
package ai.selrira.chief.places.spaces

private suspend fun spacesJoinWithLinkJoin(model: SpacesModel, pasted: String) { model.join(pasted) }
