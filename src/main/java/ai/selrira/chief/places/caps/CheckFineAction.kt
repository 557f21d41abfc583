/*
 * Suspend callback that passes the item and the receipt's open value to the model's checkFine.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CheckReceipt

internal class CheckFineAction(
    private val model: CapsModel,
    private val item: CapItem,
    private val receipt: CheckReceipt,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.checkFine(item, receipt.open)
    }
}
