/*
 * Wraps a call to spacePeopleTreeLambda30 as a plain no-argument function object, holding the
 * scope, three states, model, space and person.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacePerson

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class SpacePeopleTreeLambda30(
  private val scope: CoroutineScope,
  private val said: MutableState<String?>,
  private val problem: MutableState<String?>,
  private val busy: MutableState<Boolean>,
  private val spaces: SpacesModel,
  private val space: String,
  private val person: SpacePerson,
) : () -> Unit {
  /**
   * Every call passes the same held values, in constructor order.
   */
  override fun invoke() = spacePeopleTreeLambda30(scope, said, problem, busy, spaces, space, person)
}
