/*
 * Suspending extension on ProjectsModel that hands the suggestion straight to finish.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectSuggestion

suspend fun ProjectsModel.finishPendingSuggestion(suggestion: ProjectSuggestion) { finish(suggestion) }
