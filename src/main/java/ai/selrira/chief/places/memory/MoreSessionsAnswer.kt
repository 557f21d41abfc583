/*
 * Fetches the next page of sessions after a cursor, with the source picked by route type.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.SessionsPage

suspend fun moreSessionsAnswer(route: ProjectsRoute, model: ProjectsModel, cursor: String): SessionsPage {
    return if (route is ProjectsRoute.Project) {
        model.api().sessions(route.key, cursor)
    } else {
        // Any route other than Project reads unfiled sessions, fifty per page.
        model.api().unfiled(cursor = cursor, limit = 50)
    }
}
