package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The recipient policy's duration, turn, output, concurrency and admission
 * limits.
 *
 * The limits object must have exactly five keys; the key count is checked
 * before any key is read, then each key is read in the fixed order
 * duration, turns, output, concurrent, admissions.
 */
data class ConsultationLimits(
    val duration: Int,
    val turns: Int,
    val `output`: Int,
    val concurrent: Int,
    val admissions: Int,
) {
    companion object {
        fun of(element: JsonElement?): ConsultationLimits {
            val o = element as? JsonObject
            // Null, a non-object and any key count other than five all fail here, before a single
            // key is read, so an extra key is rejected even when the five named ones are present.
            if (o == null || o.size != 5) throw ChiefError.unreadable("consultation limits")
            return ConsultationLimits(
                policyNumber(o["maximum_duration_ms"], 120000),
                policyNumber(o["maximum_sdk_turns"], 1),
                policyNumber(o["maximum_output_tokens"], 8192),
                policyNumber(o["maximum_concurrent_per_recipient"], 2),
                policyNumber(o["maximum_admissions_per_30_minutes"], 32),
            )
        }
    }
}
