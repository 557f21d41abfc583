/*
 * Turns one JSON row into a ManagedSpace through the companion's of, which returns null instead of
 * throwing so a caller can skip rows it cannot read. Only the spaceId, the name and the section
 * are required. Every other field falls back to null, false or zero.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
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
        /**
         * Yields null when the spaceId or name text is absent or the section matches no entry.
         */
        internal fun of(json: JsonElement): ManagedSpace? {
            val id = ChatJson.text(get(json, "spaceId")) ?: return null
            val name = ChatJson.text(get(json, "name")) ?: return null
            // The row's section string must equal an entry's wire value, or the whole row is
            // dropped.
            val section = SpaceManagementSection.entries
                .firstOrNull { it.wire == get(json, "section").string } ?: return null
            // A missing mayOpen reads as false, which below also forces mayInvite to false and
            // archiveSpaceId to null.
            val managed = get(json, "mayOpen").bool ?: false
            // Each count defaults to 0 when absent and is clamped at 0, so a waiting of -3 becomes
            // 0.
            return ManagedSpace(
                id = id,
                name = name,
                section = section,
                group = SpaceManagementCap.of(get(json, "group")),
                lastAt = ChatJson.date(get(json, "lastAt")),
                archivedAt = ChatJson.date(get(json, "archivedAt")),
                archiveVersion = ChatJson.text(get(json, "archiveVersion")),
                waiting = (get(json, "waiting").int ?: 0).coerceAtLeast(0),
                manageWaiting = (get(json, "manageWaiting").int ?: 0).coerceAtLeast(0),
                people = (get(json, "people").int ?: 0).coerceAtLeast(0),
                discussions = (get(json, "discussions").int ?: 0).coerceAtLeast(0),
                capCount = (get(json, "capCount").int ?: 0).coerceAtLeast(0),
                standing = run {
                    val runs = get(json, "runs").bool ?: false
                    val role = get(json, "role").string
                    // Yields "you run it" only when runs is true and role is exactly "admin".
                    // Otherwise it falls back to runBy: with runs true, role "member" and runBy
                    // "Ops", standing is "run by Ops", and with no runBy it is null.
                    if (runs && role == "admin") "you run it"
                    else ChatJson.text(get(json, "runBy"))?.let { "run by $it" }
                },
                mayOpen = managed,
                mayInvite = managed && (get(json, "mayInvite").bool ?: false),
                // Only a space you may open keeps its archive target; ids over 40 characters are dropped.
                archiveSpaceId = if (!managed) null
                else ChatJson.text(get(get(json, "archiveTarget"), "spaceId"))?.takeIf { it.length <= 40 },
                org = RowOrg.of(get(json, "org")),
            )
        }
    }
}
