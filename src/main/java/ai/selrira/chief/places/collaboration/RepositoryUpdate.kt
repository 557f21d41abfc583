package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.collaboration

/** Repository writes reload the whole list after a stale-event guard. */
class RepositoryUpdate(
    private val api: ChiefApi,
    private val selected: String,
    private val remove: Boolean,
    private val id: String,
    private val epoch: Long,
    private val model: CollaborationModel,
) {
    suspend fun run() {
        val repositories =
            api.collaboration.repositories(
                id = selected,
                action = if (remove) "detach" else "attach",
                repositoryId = id,
            )
        // The result is applied only if the generation is unchanged since the write began;
        // otherwise it is dropped, though the server write stands.
        if (epoch == model.generation) model.repositories = repositories
    }
}
