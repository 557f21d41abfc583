package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * The gallery: the categories found, which one is shown, and two card groups
 * apart, each card shown at most once.
 */
data class CapGallery(
    val query: String,
    private val category: String?,
    val categories: List<String>,
    val ready: List<GalleryCard>,
    val connect: List<GalleryCard>,
    val total: Int,
    val all: Boolean,
) {
    companion object {
        /** The whole result, or null if either card group is missing. */
        fun of(answer: JsonElement): CapGallery? {
            // Both groups must be present. An empty array is accepted, but an absent one makes the
            // whole result null.
            val readyRaw = answer["ready"].array ?: return null
            val connectRaw = answer["connect"].array ?: return null
            // One seen-set is shared by both groups and ready is built first. An id present in
            // both groups therefore appears only under ready.
            val seen = HashSet<String>()
            // A card whose own ready flag does not match its group is dropped, not moved to the
            // other group. Cards that fail to parse are skipped.
            fun group(raw: List<JsonElement>, ready: Boolean): List<GalleryCard> =
                raw.mapNotNull { GalleryCard.of(it) }.filter { it.ready == ready && seen.add(it.id) }
            return CapGallery(
                query = answer["q"].string ?: "",
                category = ChatJson.text(answer["category"]),
                categories = (answer["categories"].array ?: emptyList()).mapNotNull { ChatJson.text(it) },
                ready = group(readyRaw, true),
                connect = group(connectRaw, false),
                total = ChatJson.count(answer["total"]),
                all = answer["all"].bool == true,
            )
        }
    }
}
