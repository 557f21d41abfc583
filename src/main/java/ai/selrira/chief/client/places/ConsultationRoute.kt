package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** A route the recipient published as available for consultation, with
 *  its explicit serving choice, descriptive labels, whether it is the
 *  selected route, and the reported policy revision. */
data class ConsultationRoute(
    val serving: ConsultationServing,
    val deviceLabel: String,
    val profile: String,
    val account: String,
    val model: String,
    val effort: String?,
    val selected: Boolean,
    val reportedPolicyRevision: Long?,
) {
    /**
     * Only `effort` can be null, so it is the only part `listOfNotNull` drops, e.g. "desk · p · a
     * · m" without an effort.
     */
    val label: String get() =
        listOfNotNull(deviceLabel, profile, account, model, effort).joinToString(" \u00b7 ")

    companion object {
        fun of(value: JsonElement): ConsultationRoute {
            // The route's ids are repacked as a four-key explicit_profile object so
            // `ConsultationServing.of` applies its UUID and 64-hex checks; a route never carries
            // inherit.
            val serving = ConsultationServing.of(
                ChiefJson.objectOf(
                    "kind" to "explicit_profile",
                    "device_id" to get(value, "device_id"),
                    "route_id" to get(value, "route_id"),
                    "route_revision" to get(value, "route_revision"),
                ),
            )
            val deviceLabel = policyWord(get(value, "device_label"), 320)
            val profile = policyWord(get(value, "profile_id"), 1200)
            val account = policyWord(get(value, "account_ref"), 2048)
            val model = policyWord(get(value, "model"), 800)
            // Only a value equal to JsonNull gives no effort; every other value, an absent key
            // included, goes through `policyWord`.
            val effort = if (get(value, "effort") == JsonNull) null else policyWord(get(value, "effort"), 320)
            // Logical `false` in the selected field is a valid published
            // state; only absence or a non-boolean value is malformed.
            val selected = get(value, "selected").bool ?: throw ChiefError.unreadable("consultation selected route")
            val rev = optionalPolicyTokens(get(value, "reported_policy_revision"), 9_007_199_254_740_991L)
            return ConsultationRoute(serving, deviceLabel, profile, account, model, effort, selected, rev)
        }
    }
}
