package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.get
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.string

import java.time.Instant

import kotlinx.serialization.json.JsonElement

// What a completed stop hands back: when it was observed, and the receipt, kept opaque.
class ThreadStopReceipt(answer: JsonElement, val operation: String?) {
    /**
     * camelCase is tried before snake_case. A missing time leaves this null.
     */
    val observedAt: Instant? = (answer["observedAt"] ?: answer["observed_at"]).string
        ?.let(ChiefTime::date)

    // An explicit null is the same answer as an absent receipt.
    val receipt: JsonElement? = answer["receipt"]?.takeUnless(JsonElement::isNull)
}
