package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

data class CardLink(
    val id: String,
    val label: String,
    /** A web address, or a path on the Chief's site. */
    val url: String,
) {
    init {
        pre(id.isNotEmpty() && label.isNotEmpty()) { "a link has an id and words" }
        // A leading "//" would name another host, not a path on the site.
        pre(url.startsWith("https://") || url.startsWith("http://") ||
            (url.startsWith("/") && !url.startsWith("//"))) { "a web address, or a path on Chief's site" }
    }

    /**
     * Where the link points, with a path on the Chief's site put after [origin].
     */
    fun address(origin: String): String {
        pre(origin.isNotEmpty()) { "the site a path is on" }
        return if (url.startsWith("/")) origin.trimEnd('/') + url else url
    }

    companion object {
        /** The links in a list, each with an id, a label and an address. At most five; anything that
         * is not a whole link, or has a part too long, is dropped. */
        fun list(element: JsonElement?): List<CardLink> =
            element.array.orEmpty().take(5).mapNotNull { link ->
                val id = ChatJson.text(link["id"])?.takeIf { it.length <= 40 }
                val label = ChatJson.text(link["label"])?.takeIf { it.length <= 200 }
                val url = link["url"].string?.takeIf { it.length <= 2000 && it.none { c -> c.isWhitespace() } }
                // Repeats the init test so an unusable address drops the link instead of failing a
                // precondition.
                if (id != null && label != null && url != null && (url.startsWith("https://") || url.startsWith("http://") ||
                        (url.startsWith("/") && !url.startsWith("//")))) CardLink(id, label, url) else null
            }
    }
}
