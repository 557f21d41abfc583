/*
 * Opens a passage by passing only its handle to the model's open call.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.Passage

class OpenPassage(private val model: MemoryModel, private val passage: Passage) {

  suspend operator fun invoke() {
    model.open(passage.handle)
  }
}
