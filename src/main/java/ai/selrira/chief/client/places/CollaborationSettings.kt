/*
 * Builds a CollaborationSettings value from a JSON payload, throwing ChiefError.unreadable when
 * any required field is missing or malformed. The owner, revision, visibility and route inventory
 * are read first. Then both schema tags and the route cap are checked before any route is parsed.
 * Routes must have distinct serving keys, and the consultation policy is parsed after them.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

data class CollaborationSettings(
    val ownerId: String,
    val enabled: Boolean,
    val revision: Long,
    val consultation: ConsultationPolicy,
    val routes: List<ConsultationRoute>,
    val routesComplete: Boolean,
    val presetWords: String?,
    val runInMyApps: Boolean,
    val runInMyAppsDecided: Boolean?,
) {
    companion object {
        fun of(value: JsonElement): CollaborationSettings {
            val owner = value["owner_id"].string?.takeIf { ChatApi.isUuid(it) }
                ?: throw ChiefError.unreadable("consultation owner")
            // Revisions must be positive and below 2^53.
            val revision = policyLong(value["policy_revision"])?.takeIf { it in 1 until 9_007_199_254_740_992L }
                ?: throw ChiefError.unreadable("consultation policy revision")
            val enabled = value["enabled"].bool ?: throw ChiefError.unreadable("collaboration visibility")
            val routeInventory = value["route_inventory"]
            val values = routeInventory["routes"].array ?: throw ChiefError.unreadable("consultation routes")
            val complete = routeInventory["coverage"]["complete"].bool ?: throw ChiefError.unreadable("consultation route coverage")
            // Routes are capped at 256, and this check runs before ConsultationRoute.of, so an
            // oversized or wrongly tagged payload fails before any route is parsed.
            if (value["schema"].string != "chief-collaboration-settings/v2" ||
                routeInventory["schema"].string != "chief-collaboration-route-inventory/v2" ||
                values.size > 256
            ) {
                throw ChiefError.unreadable("consultation settings")
            }
            val routes = values.map { ConsultationRoute.of(it) }
            // Duplicate serving keys shrink the set: keys a, b, a give a set of size 2 against 3
            // routes, so the read fails.
            if (routes.map { it.serving.key }.toSet().size != routes.size) {
                throw ChiefError.unreadable("consultation route identities")
            }
            val policy = ConsultationPolicy.of(value["consultation"])
            // A missing run_in_my_apps reads as false, whereas runInMyAppsDecided keeps null when
            // absent.
            return CollaborationSettings(
                ownerId = owner,
                enabled = enabled,
                revision = revision,
                consultation = policy,
                routes = routes,
                routesComplete = complete,
                // Blank or over-long preset words are dropped rather than
                // failing the whole settings read.
                presetWords = value["presetWords"].string?.takeIf { it.isNotBlank() && it.length <= 500 },
                runInMyApps = value["run_in_my_apps"].bool == true,
                runInMyAppsDecided = value["run_in_my_apps_decided"].bool,
            )
        }
    }
}
