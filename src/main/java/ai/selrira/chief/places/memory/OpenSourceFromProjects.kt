package ai.selrira.chief.places.memory

/**
 * Open the source [handle] through [MemoryModel.openFromProjects].
 */
suspend fun MemoryModel.openSourceFromProjects(handle: String) = openFromProjects(handle)
