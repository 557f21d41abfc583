/*
 * Attaches or detaches one repository in the selected space; the server returns the full list,
 * which replaces the model's unless the model was reset since epoch.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.collaboration

/** Repository writes reload the whole list after a stale-event guard. */
internal suspend fun repositoryAction(
    api: ChiefApi,
    selected: String,
    remove: Boolean,
    id: String,
    epoch: Long,
    model: CollaborationModel,
) {
    run {
        val repositories =
            api.collaboration.repositories(
                spaceId = selected,
                operation = if (remove) "detach" else "attach",
                repoId = id,
            )
        if (epoch == model.generation) model.repositories = repositories
    }
}
