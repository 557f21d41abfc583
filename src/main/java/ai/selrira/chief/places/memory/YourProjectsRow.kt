package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectSuggestion

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * One tracked project's row in your projects list, with its suggestion if
 * one matched.
 */
internal class YourProjectsRow(
    private val model: ProjectsModel,
    private val matched: Map<String, ProjectSuggestion>,
    private val anchor: (String) -> Modifier,
    private val animate: Boolean,
) {
    @Composable
    operator fun invoke(p: MemoryProject) {
        // The anchor is named "project:" plus the id; a project with no matched suggestion gets
        // null.
        TrackedRow(model, p, matched[p.id], anchor("project:${p.id}"), animate)
    }
}
