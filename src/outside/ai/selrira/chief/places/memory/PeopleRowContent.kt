/*
 * Draws one person's row, turning the open and review actions into coroutines launched in the
 * given scope so the model's suspend calls never run inside composition.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryPerson
import ai.selrira.chief.client.places.PersonReview
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PeopleRowContent(
  private val model: MemoryModel,
  private val scope: CoroutineScope,
) : @Composable (MemoryPerson) -> Unit {
  @Composable
  override fun invoke(person: MemoryPerson) {
    val pending = model.pending.contains(person.id)
    // Remembering keyed on scope, model and person keeps the same lambda across recompositions
    // until one of those changes.
    val open: () -> Unit = remember(scope, model, person) {
      { scope.launch { model.open(person) } }
    }
    val review: (PersonReview) -> Unit = remember(scope, model, person) {
      { decision: PersonReview -> scope.launch { model.review(person, decision) } }
    }
    PersonRow(person, pending, open, review)
  }
}
