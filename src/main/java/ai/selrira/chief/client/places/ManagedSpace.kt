package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.getBool
import ai.selrira.chief.client.getInt
import ai.selrira.chief.client.getString
import kotlinx.serialization.json.JsonElement
import java.time.Instant

/**
 * One space in your control, with its counts: what waits, who's here, how many
 * discussions and caps, who runs it, and the space it archives into when you may open it.
 */
data class ManagedSpace(
    val id: String,
    val name: String,
    val section: SpaceManagementSection,
    val group: SpaceManagementCap?,
    val lastAt: Instant?,
    val archivedAt: Instant?,
    val archiveVersion: String?,
    val waiting: Int,
    val manageWaiting: Int,
    val people: Int,
    val discussions: Int,
    val capCount: Int,
    val standing: String?,
    val mayOpen: Boolean,
    val mayInvite: Boolean,
    val archiveSpaceId: String?,
    val org: RowOrg?,
) {
    companion object {
        internal fun of(json: JsonElement): ManagedSpace? {
            // A row without an id or name yields no space at all, not a partial one.
            val id = ChatJson.text(get(json, "spaceId")) ?: return null
            val name = ChatJson.text(get(json, "name")) ?: return null
            // A section whose wire value matches no entry drops the whole row.
            val section = SpaceManagementSection.entries
                .firstOrNull { it.wire == getString(get(json, "section")) } ?: return null
            // A missing mayOpen counts as false. It also gates mayInvite and the archive target
            // below.
            val managed = getBool(get(json, "mayOpen")) ?: false
            // Missing counts read as 0, and negative ones are raised to 0, so -3 becomes 0.
            return ManagedSpace(
                id = id,
                name = name,
                section = section,
                group = SpaceManagementCap.of(get(json, "group")),
                lastAt = ChatJson.date(get(json, "lastAt")),
                archivedAt = ChatJson.date(get(json, "archivedAt")),
                archiveVersion = ChatJson.text(get(json, "archiveVersion")),
                waiting = (getInt(get(json, "waiting")) ?: 0).coerceAtLeast(0),
                manageWaiting = (getInt(get(json, "manageWaiting")) ?: 0).coerceAtLeast(0),
                people = (getInt(get(json, "people")) ?: 0).coerceAtLeast(0),
                discussions = (getInt(get(json, "discussions")) ?: 0).coerceAtLeast(0),
                capCount = (getInt(get(json, "capCount")) ?: 0).coerceAtLeast(0),
                standing = run {
                    val runs = getBool(get(json, "runs")) ?: false
                    val role = getString(get(json, "role"))
                    // "you run it" needs both runs and the admin role. Otherwise runBy is used,
                    // and with neither the standing is null.
                    if (runs && role == "admin") "you run it"
                    else ChatJson.text(get(json, "runBy"))?.let { "run by $it" }
                },
                mayOpen = managed,
                mayInvite = managed && (getBool(get(json, "mayInvite")) ?: false),
                // Only a space you may open keeps its archive target; ids over 40 characters are dropped.
                archiveSpaceId = if (!managed) null
                else ChatJson.text(get(get(json, "archiveTarget"), "spaceId"))?.takeIf { it.length <= 40 },
                org = RowOrg.of(get(json, "org")),
            )
        }
    }
}
