package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.client.places.CheckReceipt

/**
 * Say the cap is fine. The time of the last check, taken from its receipt, is sent along
 * with the answer.
 */
suspend fun checkFineDone(api: CapsApi, capId: String, receipt: CheckReceipt, answer: Int) =
    api.fine(capId, receipt.checkedAt, answer)
