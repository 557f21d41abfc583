/*
 * Maps a route to the model's matching open call, so callers can open any screen from one route
 * value.
 */
package ai.selrira.chief.places.memory

/** Opens the screen that matches [target]. */
suspend fun ProjectsModel.openRequested(target: ProjectsRoute) {
    // Only the project branch reads data from the route, forwarding its key.
    when (target) {
        is ProjectsRoute.Project -> open(target.key)
        is ProjectsRoute.Unfiled -> openUnfiled()
        is ProjectsRoute.Add -> openAdd()
        is ProjectsRoute.Settings -> openSettings()
        is ProjectsRoute.AboutYou -> openAboutYou()
    }
}
