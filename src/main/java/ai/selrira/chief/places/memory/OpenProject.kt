/*
 * Opens a memory project by passing only its id to the model's open.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject

suspend fun ProjectsModel.openProject(project: MemoryProject) = open(project.id)
