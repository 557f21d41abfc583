package ai.selrira.chief.client.places

import ai.selrira.chief.client.bool
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Both directions of one access link: what they can ask of you and what you
 * can ask of them. The given flag when present; otherwise a pair is
 * one-sided exactly when your side's reach is off.
 */
data class AccessSummary(
    val theyCanAsk: AccessReach,
    val youCanAsk: AccessReach,
    val oneSided: Boolean,
) {
    companion object {
        fun of(element: JsonElement?): AccessSummary? {
            if (element !is JsonObject) return null
            // If either direction fails to read, the whole summary is null rather than half
            // filled.
            val theyCanAsk = AccessReach.of(element["theyCanAsk"]) ?: return null
            val youCanAsk = AccessReach.of(element["youCanAsk"]) ?: return null
            // Without a given oneSided flag, the pair counts as one-sided exactly when your side's
            // level is "off".
            return AccessSummary(
                theyCanAsk = theyCanAsk,
                youCanAsk = youCanAsk,
                oneSided = element["oneSided"].bool ?: (youCanAsk.level == "off"),
            )
        }
    }
}
