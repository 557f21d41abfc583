package ai.selrira.chief.places.memory

/** Undo the last action. */
suspend fun MemoryModel.undoMemory() = undo()
