/*
 * Binds one space offer to the model so that invoking it withdraws that offer.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDecision
import ai.selrira.chief.client.places.SpaceOffer

import kotlinx.coroutines.CoroutineScope

// Invokes SpacesModel.decide with the open offer and WITHDRAW.
internal class WithdrawOfferAction(private val spaces: SpacesModel, private val offer: SpaceOffer) {
  /**
   * Must be called from a coroutine because decide suspends.
   */
  suspend operator fun CoroutineScope.invoke() { spaces.decide(offer, SpaceDecision.WITHDRAW) }
}
