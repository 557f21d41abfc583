package ai.selrira.chief.places.memory

/**
 * File into a project, then count the unfiled backlog again.
 */
internal suspend fun ProjectsModel.file() = countUnfiled()
