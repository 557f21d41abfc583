/*
 * Loads a space repository by id through the model, flag false.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi

suspend fun spaceFollowLoad(model: CollaborationModel, id: String, api: ChiefApi) = model.repository(id, false, api)
