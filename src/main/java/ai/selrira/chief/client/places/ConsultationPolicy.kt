package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The recipient's consultation policy: the enabled flag, the optional
 *  hard root token limit and daily token target, and the effective limits
 *  and serving choice.
 *
 *  `enabled` is read first; only then is the object checked to have
 *  exactly five keys, after which the remaining fields are read in order. */
data class ConsultationPolicy(
    val enabled: Boolean,
    val hard: Long?,
    val target: Long?,
    val limits: ConsultationLimits,
    val serving: ConsultationServing,
) {
    companion object {
        fun of(element: JsonElement?): ConsultationPolicy {
            // `enabled` is checked before the object shape, so a missing or non-boolean flag
            // reports "consultation setting" even when the key count is also wrong.
            val enabled = get(element, "enabled").bool ?: throw ChiefError.unreadable("consultation setting")
            val obj = element as? JsonObject
            // The five keys are `enabled` plus the four fields read below; an extra or missing key
            // fails with the field-count error.
            if (obj == null || obj.size != 5) throw ChiefError.unreadable("consultation setting fields")
            // Field by field in fixed order.
            return ConsultationPolicy(
                enabled,
                optionalPolicyTokens(obj["hard_root_token_limit"], 65536L),
                optionalPolicyTokens(obj["daily_token_target"], 9_007_199_254_740_991L),
                ConsultationLimits.of(obj["limits"]),
                ConsultationServing.of(obj["serving"]),
            )
        }
    }
}
