/*
 * Wraps MemoryModel.remember in a suspend run call and returns its result.
 */
package ai.selrira.chief.places.memory

private class RememberModelTask(private val model: MemoryModel) {
  suspend fun run() = model.remember()
}
