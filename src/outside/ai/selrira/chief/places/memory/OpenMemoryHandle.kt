/*
 * Holds one fixed handle so that invoking this asks the model to open it.
 */
package ai.selrira.chief.places.memory

class OpenMemoryHandle(private val model: MemoryModel, private val handle: String) {

  suspend operator fun invoke() {
    model.open(handle)
  }
}
