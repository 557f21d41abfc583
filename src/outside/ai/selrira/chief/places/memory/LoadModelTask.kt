/*
 * Wraps MemoryModel.load in a suspend run call and returns its result.
 */
package ai.selrira.chief.places.memory

private class LoadModelTask(private val model: MemoryModel) {
  suspend fun run() = model.load()
}
