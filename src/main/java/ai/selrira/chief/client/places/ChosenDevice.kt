package ai.selrira.chief.client.places

import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.isNull
import kotlinx.serialization.json.JsonElement

/** The device a place chose, the voucher looking out for it, and whether that voucher is live. */
data class ChosenDevice(
    val device: ObservedDevice,
    val voucher: ObservedDevice?,
    val voucherLive: Boolean?,
) {
    companion object {
        /**
         * Returns null both when the answer is missing and when it is JSON null.
         */
        fun of(answer: JsonElement?): ChosenDevice? {
            val chosen = answer?.takeIf { !it.isNull } ?: return null
            // A missing or JSON-null voucher leaves both the voucher and voucherLive null.
            val voucher = chosen.get("voucher").takeUnless { it?.isNull ?: true }
            return ChosenDevice(ObservedDevice.of(chosen), voucher?.let { ObservedDevice.of(it) }, voucher?.get("live")?.bool)
        }
    }
}
