/*
 * Suspending action whose one step calls whyPerson on the held model.
 */
package ai.selrira.chief.places.memory

class RequestWhyPerson(private val model: MemoryModel) {

  suspend operator fun invoke() {
    model.whyPerson()
  }
}
