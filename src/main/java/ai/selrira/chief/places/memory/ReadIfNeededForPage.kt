/*
 * Suspending extension on ProjectsModel that only delegates to readIfNeeded, adding nothing.
 */
package ai.selrira.chief.places.memory

suspend fun ProjectsModel.readIfNeededForPage() { readIfNeeded() }
