/*
 * Wraps the values a click needs into a no-argument function and, when invoked, hands them
 * unchanged to DeliverySection2.openItem.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.DeliveryItem
import ai.selrira.chief.client.places.SessionDirectorySession
import ai.selrira.chief.shell.Place
import kotlinx.coroutines.CoroutineScope

// Click handler that opens the session an item was delivered to.
class DeliverySectionLambda1(
    private val `$scope`: CoroutineScope,
    private val `$item`: DeliveryItem,
    private val `$openSession`: (SessionDirectorySession) -> Unit,
    private val `$openPlace`: (Place) -> Unit,
    private val `$api`: ChiefApi
) : Function0<Unit> {
  override operator fun invoke() {
    // Nothing runs until invoke is called, so the item and callbacks used are the ones captured
    // when the object was built.
    return DeliverySection2.openItem(
        `$scope`,
        `$item`,
        `$openSession`,
        `$openPlace`,
        `$api`
    )
  }
}
