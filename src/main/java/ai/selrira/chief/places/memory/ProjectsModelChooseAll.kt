package ai.selrira.chief.places.memory

/**
 * Choose all, then count the unfiled backlog again.
 */
internal suspend fun ProjectsModel.chooseAll() = countUnfiled()
