package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.contract.post
import kotlinx.serialization.json.JsonElement

/**
 * One page of the Spaces management surface: the Spaces, the cap menu,
 * the tag filter chips, and the cursor that pages forward.
 */
data class SpaceManagementPage(
    val rows: List<ManagedSpace>,
    val caps: List<SpaceManagementCap>,
    val tags: List<SpaceTagChip>,
    val next: String?,
) {
    companion object {
        /**
         * The management wire: `{ "schema":1, "spaces": [...], "caps": [...],
         * "tags": [...], "next": "…" }`.
         */
        internal fun of(json: JsonElement): SpaceManagementPage? {
            // A missing or other schema number rejects the whole page.
            if (json["schema"].int != 1) return null
            // Repeated ids are dropped; the first Space with an id is kept.
            val rows = (json["spaces"].array ?: return null).mapNotNull { ManagedSpace.of(it) }.distinctBy { it.id }
            // This holds because of the distinctBy above.
            post(rows.map { it.id }.toSet().size == rows.size) { "each Space once" }
            // Unlike spaces, missing caps or tags give an empty menu and no chips. A page without
            // spaces is null.
            val caps = (json["caps"].array ?: emptyList()).mapNotNull { SpaceManagementCap.of(it) }
            val tags = (json["tags"].array ?: emptyList()).mapNotNull { SpaceTagChip.of(it) }
            return SpaceManagementPage(rows, caps, tags, ChatJson.text(json["next"]))
        }
    }
}
