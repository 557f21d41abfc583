/*
 * Reads a session's delivery summary from chat JSON into per-state counts, the oldest pending item
 * and an expired count, and rejects negative counts at construction. The companion's of returns
 * null for absent or JSON null input.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import java.time.Instant

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

data class SessionDeliveryFacts(
    val open: Int,
    val queued: Int,
    val unknown: Int,
    val delivered: Int,
    val leftForHook: Int,
    val oldestAt: Instant?,
    val oldestId: String?,
    val passiveExpired: Int,
) {
    init {
        // Only passiveExpired is clamped by of; the other counts arrive as sent, so a negative
        // queued from JSON fails here. leftForHook is not checked.
        pre(open >= 0 && queued >= 0 && unknown >= 0 && delivered >= 0 && passiveExpired >= 0) {
            "delivery counts are never negative"
        }
    }
    companion object {
        fun of(value: JsonElement?): SessionDeliveryFacts? {
            if (value == null || value is JsonNull) return null
            var queued = 0
            var unknown = 0
            var delivered = 0
            // A missing count reads as 0 and unrecognised state names are ignored. A repeated
            // state overwrites the earlier one, so queued entries of 4 then 1 leave queued at 1.
            value["states"].array?.forEach { item ->
                val count = item["count"].int ?: 0
                when (item["state"].string) {
                    "queued" -> queued = count
                    "unknown" -> unknown = count
                    "delivered" -> delivered = count
                }
            }
            return SessionDeliveryFacts(
                value["open"].int ?: (queued + unknown),
                queued,
                unknown,
                delivered,
                value["leftForHook"].int ?: 0,
                ChatJson.date(value["oldest"]["createdAt"]),
                ChatJson.text(value["oldest"]["id"]),
                (value["passiveExpired"].int ?: 0).coerceAtLeast(0),
            )
        }
    }
}
