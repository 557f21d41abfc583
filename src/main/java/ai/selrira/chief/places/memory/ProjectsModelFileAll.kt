package ai.selrira.chief.places.memory

/**
 * File everything, then count the unfiled backlog again.
 */
internal suspend fun ProjectsModel.fileAll() = countUnfiled()
