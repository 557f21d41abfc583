/*
 * Binds one space request to the model so that invoking it withdraws that request.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDecision
import ai.selrira.chief.client.places.SpaceRequest

import kotlinx.coroutines.CoroutineScope

// Invokes SpacesModel.decide with the open request and WITHDRAW.
internal class WithdrawRequestAction(private val spaces: SpacesModel, private val request: SpaceRequest) {
  /**
   * The request is fixed at construction, so a different request needs a new instance.
   */
  suspend operator fun CoroutineScope.invoke() { spaces.decide(request, SpaceDecision.WITHDRAW) }
}
