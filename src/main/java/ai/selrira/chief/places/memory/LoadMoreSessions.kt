/*
 * Asks the projects model for more sessions, as a plain function or as an extension.
 */
package ai.selrira.chief.places.memory

internal suspend fun loadMoreSessions(model: ProjectsModel) {
    model.moreSessions()
}

/**
 * Both functions would compile to the same JVM signature, so this rename avoids the clash.
 */
@JvmName("loadMoreSessionsOf")
suspend fun ProjectsModel.loadMoreSessions() = moreSessions()
