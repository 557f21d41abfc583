package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** One entry on a browse page. */
class BrowseEntry(
    /** The entry's handle. Null when it has none. */
    val handle: String?,
    private val title: String?,
    val path: String?,
    val sourceType: String?,
    val at: String?,
) {
    /** What a row names: the title, else a path's last segment, else the handle. */
    val name: String
        get() = title?.takeIf { it.isNotBlank() }
            ?: path?.split('/')?.lastOrNull()?.takeIf { it.isNotEmpty() }
            ?: handle
            ?: "An original"

    companion object {
        /**
         * No field is checked here, so name must still find something: a path ending in "/" has an
         * empty last segment and falls through to the handle.
         */
        fun of(value: JsonElement): BrowseEntry = BrowseEntry(
            handle = value["handle"].string,
            title = value["title"].string,
            path = value["path"].string,
            sourceType = value["sourceType"].string,
            at = value["at"].string,
        )
    }
}
