package ai.selrira.chief.places.memory

/**
 * Forwards to moreSessions without arguments, guards or error handling.
 */
suspend fun ProjectsModel.loadMoreSessions() = moreSessions()
