/*
 * Holds a model and a person, and each invoke hands that person to the model's searchFor.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryPerson

class SearchMemoryForPerson(private val model: MemoryModel, private val person: MemoryPerson) {

  suspend operator fun invoke() {
    model.searchFor(person)
  }
}
