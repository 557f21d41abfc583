/*
 * Opens a set-aside project in the model, passing only its id.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject

internal suspend fun openSetAsideProject(
    model: ProjectsModel,
    p: MemoryProject,
) {
    model.open(p.id)
}
