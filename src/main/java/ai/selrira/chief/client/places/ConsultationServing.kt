/*
 * Reads, checks and writes back the consultation serving choice: either inherit or an explicit
 * device, route and revision tuple. The init check applies the same rule that of() applies to
 * input, so a directly built instance obeys it too. key gives a string identity, and wire rebuilds
 * the JSON shape that of() accepts.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The consultation serving choice: inherit, or an explicit profile route
 *  (device id + route id + 64-hex route revision).
 *
 *  The kind is read before the object's exact key count is checked. */
data class ConsultationServing(
    val device: String? = null,
    val route: String? = null,
    val revision: String? = null,
) {
    init {
        // The three fields are either all null or all present. A device without a route fails
        // here. The revision must be 64 lowercase hex characters, so uppercase hex is rejected.
        pre((device == null && route == null && revision == null) ||
            (device != null && route != null && revision != null &&
                ChatApi.isUuid(device) && ChatApi.isUuid(route) && revision.matches(Regex("[0-9a-f]{64}"))),
        ) { "inherit or an exact qualified route tuple" }
    }

    /**
     * Checking only device is enough because the init check ties all three fields together.
     */
    val key: String get() = if (device == null) "inherit" else "$device:$route:$revision"

    /**
     * The output has one key or four, the sizes that of() demands, so of(x.wire) gives back an
     * equal value.
     */
    val wire: JsonObject get() =
        if (device == null) ChiefJson.objectOf("kind" to "inherit")
        else ChiefJson.objectOf(
            "kind" to "explicit_profile", "device_id" to device, "route_id" to route,
            "route_revision" to revision,
        )

    companion object {
        fun of(element: JsonElement?): ConsultationServing {
            val kind = get(element, "kind").string
            // An inherit object with any extra key falls through to the throw, because its kind is
            // not explicit_profile.
            if (kind == "inherit" && element is JsonObject && element.size == 1) return ConsultationServing()
            val device = get(element, "device_id").string
            val route = get(element, "route_id").string
            val revision = get(element, "route_revision").string
            // Exactly four keys rules out extra fields. A null or non-object element yields null
            // strings here and ends in the throw.
            if (get(element, "kind").string == "explicit_profile" && element is JsonObject && element.size == 4 &&
                device != null && ChatApi.isUuid(device) && route != null && ChatApi.isUuid(route) &&
                revision != null && revision.matches(Regex("[0-9a-f]{64}")))
                return ConsultationServing(device, route, revision)
            throw ChiefError.unreadable("consultation serving choice")
        }
    }
}
