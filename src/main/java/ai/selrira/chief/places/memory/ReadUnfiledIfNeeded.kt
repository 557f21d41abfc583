/*
 * Calls the model's readIfNeeded directly and adds nothing of its own.
 */
package ai.selrira.chief.places.memory

suspend fun ProjectsModel.readUnfiledIfNeeded() = readIfNeeded()
