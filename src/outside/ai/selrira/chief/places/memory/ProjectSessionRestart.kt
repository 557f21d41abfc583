package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectSession
import androidx.compose.runtime.Composer

/**
 * Runs the project session content again with the arguments it was first called with.
 */
class ProjectSessionRestart(
    val model: ProjectsModel,
    val session: ProjectSession,
    val query: String,
    val hint: String,
    val items: List<*>,
    val labels: Map<*, *>,
    val title: String,
    val count: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are passed by position, so their order must stay in step with the parameter
        // list of restartProjectSession.
        restartProjectSession(
            model, session, query, hint, items, labels, title, count, composer, changed,
        )
    }
}
