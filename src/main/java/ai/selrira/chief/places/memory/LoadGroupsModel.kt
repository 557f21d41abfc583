package ai.selrira.chief.places.memory

/** Reload the memory groups. */
suspend fun MemoryModel.loadGroups() = load()
