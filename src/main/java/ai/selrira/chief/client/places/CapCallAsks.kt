package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * What a cap call asks for: whether it sends, whether it spends, whether the first message
 * is asked about, and the spend limit's words, currency and what was spent.
 */
data class CapCallAsks(
    val sends: Boolean,
    val spends: Boolean,
    val askFirstMessage: Boolean,
    val limitWords: String?,
    val currency: String,
    val spent: String?,
) {
    init {
        // Only the length is checked; `of` falls back to USD, so it never trips this.
        pre(currency.length == 3) { "a currency" }
    }

    companion object {
        fun of(element: JsonElement?): CapCallAsks? {
            // Anything that is not an object, including null, gives null rather than an all-false
            // set of asks.
            if (element !is JsonObject) return null
            val limit = element["spendLimit"]
            var currency = ChatJson.text(limit["currency"])
            // Anything other than a three-letter code falls back to USD.
            if (currency == null || currency.length != 3) currency = "USD"
            // Each flag is true only when its field reads as boolean true; missing or other values
            // count as false. Both texts are cut to 200 characters, so a 250-character `spent`
            // keeps its first 200.
            return CapCallAsks(
                sends = element["sends"].bool == true,
                spends = element["spends"].bool == true,
                askFirstMessage = element["askFirstMessage"].bool == true,
                limitWords = ChatJson.text(limit["words"])?.take(200),
                currency = currency,
                spent = ChatJson.text(element["spent"])?.take(200),
            )
        }
    }
}
