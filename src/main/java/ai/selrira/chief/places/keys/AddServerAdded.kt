/*
 * Adds the given server through the model's services API, returning its result.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.ServerToAdd

/**
 * Passes the server unchanged, with no length cutting.
 */
internal suspend fun addServerAdded(
    model: KeysModel,
    server: ServerToAdd,
) = model.api.services.addServer(server)
