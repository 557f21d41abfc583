package ai.selrira.chief.places.memory

/**
 * Read "about you".
 */
internal suspend fun ProjectsModel.loadAboutYou() = readAboutYou()
