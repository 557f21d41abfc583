package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryPerson
import ai.selrira.chief.client.places.PersonReview
import ai.selrira.chief.contract.pre
import java.util.UUID

// A notice about a memory action, optionally carrying a way to undo it.
class MemoryNotice(val message: String, val undo: Undo? = null) {
  // Unique per notice.
  val id: String = UUID.randomUUID().toString()
  /**
   * Construction fails on an empty message, so every notice has text to show.
   */
  init { pre(message.isNotEmpty()) { "a notice says what happened" } }

  /**
   * Being sealed, a when over undo kinds must cover each one.
   */
  sealed class Undo {
    // Undoes a review action taken on a person.
    class Person(val person: MemoryPerson, val action: PersonReview) : Undo()
  }
}
