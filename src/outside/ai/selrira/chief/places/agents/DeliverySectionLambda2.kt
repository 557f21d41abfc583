/*
 * Holds an item, a scope, the per-message keys, the message states and the delivery-section
 * states, and passes all of them to DeliverySection2.dropItem when invoked as a no-argument
 * function.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.DeliveryItem
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Click handler that drops an item's message.
class DeliverySectionLambda2(
  private val `$item`: DeliveryItem,
  private val `$scope`: CoroutineScope,
  private val `$keys`: MutableMap<String, String>,
  private val `$said`: MutableState<String?>,
  private val `$saidLink`: MutableState<String?>,
  private val `$api`: ChiefApi,
  private val `$failed`: MutableState<Any?>,
  private val `$read`: MutableState<Any?>,
  private val `$view`: MutableState<Any?>
) : Function0<Unit> {
  public override operator fun invoke() {
    // Arguments go in the same order as the constructor parameters, and invoke returns Unit
    // without adding logic of its own.
    return DeliverySection2.dropItem(
        `$item`,
        `$scope`,
        `$keys`,
        `$said`,
        `$saidLink`,
        `$api`,
        `$failed`,
        `$read`,
        `$view`
    )
  }
}
