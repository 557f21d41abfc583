/*
 * Represents one treatment cap, built either directly or from JSON through of. of reads reach,
 * state and label, and returns null if any is missing, not listed in PersonTreatment.REACHES or
 * CAP_STATES, or empty. Anything it builds therefore meets the init check made through pre.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

data class TreatmentCap(
    val reach: String,
    val label: String,
    val on: Boolean,
    val state: String,
    val account: String?,
    val words: String,
) {
    init {
        pre(PersonTreatment.REACHES.contains(reach) &&
            PersonTreatment.CAP_STATES.contains(state) &&
            label.length > 0) {
            "a known cap, named"
        }
    }

    companion object {
        fun of(value: JsonElement): TreatmentCap? {
            with(ChatJson) {
                val reach = text(value.get("reach"))
                    ?: return null
                if (!PersonTreatment.REACHES.contains(reach))
                    return null
                val state = text(value.get("state"))
                    ?: return null
                if (!PersonTreatment.CAP_STATES.contains(state))
                    return null
                val label = text(value.get("label"))
                    ?: return null
                if (label.isEmpty()) return null
                // An empty account becomes null and a missing words becomes an empty string; on
                // with state "off" still gives false.
                return TreatmentCap(
                    reach,
                    label,
                    // Only counts as on when the state agrees.
                    value.get("on").bool == true &&
                        state == "on",
                    state,
                    text(value.get("account"))?.takeIf { it.isNotEmpty() },
                    text(value.get("words")).orEmpty(),
                )
            }
        }
    }
}
