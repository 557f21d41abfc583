package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** One scaffold in the gallery. The preview url is passed through `webPage`. */
data class GalleryCard(
    val id: String,
    val title: String,
    val pitch: String?,
    val category: String?,
    /** Whether the scaffold is wired up; only an explicit `true` counts. */
    val ready: Boolean,
    val keys: List<String>,
    val needs: List<String>,
    val previewUrl: String?,
) {
    companion object {
        /** A card without an id or a title is dropped. */
        fun of(value: JsonElement): GalleryCard? {
            // The id is read before the title; either one missing returns null.
            val id = ChatJson.text(value["id"]) ?: return null
            val title = ChatJson.text(value["title"]) ?: return null
            // A null array gives an empty list. Entries for which `ChatJson.text` gives null are
            // skipped; they do not drop the card.
            fun list(key: String) = value[key].array.orEmpty().mapNotNull { ChatJson.text(it) }
            // Only id and title are required. previewUrl is whatever `webPage` returns for the raw
            // string, and may be null.
            return GalleryCard(
                id = id,
                title = title,
                pitch = ChatJson.text(value["pitch"]),
                category = ChatJson.text(value["category"]),
                ready = value["ready"].bool == true,
                keys = list("keys"),
                needs = list("needs"),
                previewUrl = webPage(value["previewUrl"].string),
            )
        }
    }
}
