/*
 * Calls the model's whyPerson, the same step that RequestWhyPerson takes.
 */
package ai.selrira.chief.places.memory

class RequestWhyPersonAlt(private val model: MemoryModel) {

  suspend operator fun invoke() {
    model.whyPerson()
  }
}
