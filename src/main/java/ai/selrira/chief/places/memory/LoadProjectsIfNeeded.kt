package ai.selrira.chief.places.memory

/** Load the projects unless they are already loaded. */
suspend fun ProjectsModel.loadProjectsIfNeeded() = loadIfNeeded()
