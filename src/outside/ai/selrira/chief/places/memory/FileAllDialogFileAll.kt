/*
 * Suspending action that files an unfiled group under one project through ProjectsModel.
 */
package ai.selrira.chief.places.memory

private class FileAllDialogFileAll(private val group: UnfiledGroup, private val project: Pair<String, String>) {
    suspend operator fun invoke(model: ProjectsModel) {
        // The pair's first and second go to fileAll as two separate arguments, in that order.
        model.fileAll(group, project.first, project.second)
    }
}
