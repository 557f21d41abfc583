/*
 * Holds a consultation settings form as the strings a user typed, and turns them into a JSON patch
 * against the settings last reviewed. The companion `of` builds a draft from a stored policy.
 * `filled` resets the limits to one of two presets. `preset` tells which preset, if any, the
 * strings match. `patch` validates every field through `number`, then emits only keys whose values
 * differ, nested under "consultation".
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CollaborationSettings
import ai.selrira.chief.client.places.ConsultationPolicy
import ai.selrira.chief.client.places.ConsultationServing
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Each default equals the NORMAL preset. The numbers stay strings so that half-typed input
 * survives until `patch` parses it.
 */
data class ConsultationDraft(
    val enabled: Boolean = true,
    val target: String = "",
    val durationSeconds: String = "120",
    val output: String = "8192",
    val concurrent: String = "2",
    val admissions: String = "32",
    val serving: String = "inherit",
) {
    /**
     * Every number is parsed before any comparison, so an invalid field throws ChiefError even if
     * it is unchanged. The result is an empty object when nothing differs.
     */
    fun patch(reviewed: CollaborationSettings): JsonObject {
        // Upper bound is the largest integer a JSON number holds exactly.
        val value = target.takeIf { it.isNotEmpty() }?.let { number(target, 9_007_199_254_740_991) }
        // Seconds convert to milliseconds, so "45" becomes 45000. The cap of 120 keeps this at
        // most 120000.
        val durationMs = number(durationSeconds, 120) * 1000
        val outputTokens = number(output, 8_192)
        val concurrentPerRecipient = number(concurrent, 2)
        val admissionsPer30Minutes = number(admissions, 32)
        val old = reviewed.consultation
        val limits = buildJsonObject {
            if (durationMs != old.limits.duration.toLong()) put(
                "maximum_duration_ms",
                durationMs,
            )
            if (outputTokens != old.limits.output.toLong()) put(
                "maximum_output_tokens",
                outputTokens,
            )
            if (concurrentPerRecipient != old.limits.concurrent.toLong()) {
                put("maximum_concurrent_per_recipient", concurrentPerRecipient)
            }
            if (admissionsPer30Minutes != old.limits.admissions.toLong()) {
                put("maximum_admissions_per_30_minutes", admissionsPer30Minutes)
            }
        }
        val objectValues = buildJsonObject {
            if (enabled != old.enabled) put("enabled", enabled)
            // When the old policy has a hard limit, the patch always clears it, so the patch is
            // then never empty.
            if (old.hard != null) put("hard_root_token_limit", JsonNull)
            if (value != old.target) put("daily_token_target", value?.let(::JsonPrimitive) ?: JsonNull)
            if (limits.isNotEmpty()) put("limits", limits)
            if (serving != old.serving.key) {
                // A named serving must match one of the reviewed routes, or the draft is treated
                // as stale. "inherit" sends the wire form of a default ConsultationServing.
                val selectedServing = if (serving != "inherit") {
                    reviewed.routes.firstOrNull { it.serving.key == serving }?.serving
                        ?: throw ChiefError(
                            ChiefError.Code.INVALID_INPUT,
                            "Refresh and choose a current one.",
                        )
                } else {
                    ConsultationServing()
                }
                put("serving", selectedServing.wire)
            }
        }
        return buildJsonObject { if (objectValues.isNotEmpty()) put("consultation", objectValues) }
    }

    /**
     * Only the target and the limits change. `enabled` and `serving` are kept. The postcondition
     * checks that the copy is classified as a preset.
     */
    fun filled(careful: Boolean): ConsultationDraft =
        (
            if (careful) {
                copy(
                    target = "",
                    durationSeconds = "45",
                    output = "2048",
                    concurrent = "1",
                    admissions = "8",
                )
            } else {
                copy(
                    target = "",
                    durationSeconds = "120",
                    output = "8192",
                    concurrent = "2",
                    admissions = "32",
                )
            }
            ).also { filled ->
            check(ContractKind.POSTCONDITION, filled.preset != ConsultationPreset.CUSTOM) {
                "a preset, by its limits"
            }
        }

    /**
     * Compares raw strings, so "0120" parses as 120 yet makes the preset CUSTOM.
     */
    val preset: ConsultationPreset
        get() = when {
            target.isEmpty() && durationSeconds == "120" && output == "8192" &&
                concurrent == "2" && admissions == "32" -> ConsultationPreset.NORMAL
            target.isEmpty() && durationSeconds == "45" && output == "2048" &&
                concurrent == "1" && admissions == "8" -> ConsultationPreset.CAREFUL
            else -> ConsultationPreset.CUSTOM
        }

    /**
     * The regex allows at most 16 digits and no sign, so toLongOrNull cannot overflow. The range
     * then rejects 0 and anything above max, so "0" or "121" for the duration throws.
     */
    fun number(value: String, max: Long): Long =
        value.takeIf { it.matches(Regex("[0-9]{1,16}")) }
            ?.toLongOrNull()
            ?.takeIf { it in 1..max }
            ?: throw ChiefError(
                ChiefError.Code.INVALID_INPUT,
                "Enter positive whole numbers within each limit.",
            )

    companion object {
        // With the rounding below, 45499 ms gives 45 s, and 125000 ms gives 125 s, which is
        // coerced to 120.
        fun of(policy: ConsultationPolicy): ConsultationDraft = ConsultationDraft(
            enabled = policy.enabled,
            target = policy.target?.toString() ?: "",
            // Milliseconds rounded to whole seconds, kept within the editable range.
            durationSeconds = ((policy.limits.duration + 500) / 1000).coerceIn(1, 120).toString(),
            output = policy.limits.output.toString(),
            concurrent = policy.limits.concurrent.toString(),
            admissions = policy.limits.admissions.toString(),
            serving = policy.serving.key,
        )
    }
}
