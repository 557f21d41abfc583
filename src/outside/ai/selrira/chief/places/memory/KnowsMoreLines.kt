/*
 * Suspending action that calls moreLines on the ProjectsModel passed in at construction.
 */
package ai.selrira.chief.places.memory

import kotlinx.coroutines.CoroutineScope

private class KnowsMoreLines(private val model: ProjectsModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.moreLines()
    }
}
