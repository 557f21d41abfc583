/*
 * Builds a validated waiting total from a JSON object: of bounds each field before construction,
 * and init rejects negative counts, older above count, or days outside 1 to 365.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

data class DirectoryWaitingTotal(val known: Boolean, val count: Int, val older: Int, val olderDays: Int, val truncated: Boolean) {
    init {
        pre(count >= 0 && older >= 0 && older <= count) { "counts, no more older than wait" }
        pre(olderDays in 1..365) { "a number of days" }
    }
    companion object {
        fun of(element: JsonElement): DirectoryWaitingTotal? {
            if (element !is JsonObject) return null
            // Missing or out-of-range counts become null, so known is false and count stores 0.
            val count = element["count"]?.int?.takeIf { it in 0..1_000_000 }
            // Missing or out-of-range days default to 14; 400 gives 14.
            val days = element["olderDays"]?.int?.takeIf { it in 1..365 } ?: 14
            return DirectoryWaitingTotal(
                known = element["known"]?.bool == true && count != null,
                count = count ?: 0,
                older = minOf(count ?: 0, ChatJson.count(element["older"])),
                olderDays = days,
                truncated = element["truncated"]?.bool == true,
            )
        }
    }
}
