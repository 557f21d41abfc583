package ai.selrira.chief.client.places

import ai.selrira.chief.client.obj
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * The server's next step on this seam, as words, a link, a step, or some of these.
 *
 * A link is kept only when it is a bare path or an `https://` or `http://` address. A
 * scheme-relative `//host` starts with a slash but is not a bare path, so it is refused.
 */
class ManagedNext(
    val words: String?,   // say this
    val link: String?,    // a bare path or an https/http link
    val step: String?,    // the step it names
) {
    init {
        // At least one of words, a link that passes isLink, or a step must be present.
        pre(words != null || (link != null && isLink(link)) || step != null) {
            "a next step says something"
        }
    }

    /**
     * The absolute address of the link: a bare path joins [origin], any other link is returned as
     * it is. null when there is no link at all.
     */
    fun url(origin: String): String? {
        val link = link ?: return null
        // `//host` is excluded here so it comes back as it is instead of being joined onto the
        // origin.
        return if (link.startsWith("/") && !link.startsWith("//"))
            origin.trimEnd('/') + link
        else link
    }

    companion object {
        /** A link the caller may open: a bare in-app path or an https/http address, nothing else. */
        fun isLink(text: String): Boolean =
            (text.startsWith("/") && !text.startsWith("//")) ||
                text.startsWith("https://") ||
                text.startsWith("http://")

        fun of(element: JsonElement?): ManagedNext? {
            if (element == null || element.isNull) return null
            // A bare string becomes the link when it passes isLink, else it becomes the words.
            AgentsPlaceApi.words(element.string)?.let { w ->
                return if (isLink(w)) ManagedNext(null, w, null) else ManagedNext(w, null, null)
            }
            // Anything that is neither a usable string nor an object gives no next step.
            if (element.obj == null) return null
            // `words` is preferred over `text`, and `url` over `openUrl`.
            val words = AgentsPlaceApi.words(element.get("words").string ?: element.get("text").string)
            // A link that fails isLink is dropped on its own; the words and step still count.
            val link = AgentsPlaceApi.words(element.get("url").string ?: element.get("openUrl").string)
                ?.takeIf(::isLink)
            val step = AgentsPlaceApi.words(element.get("step").string)
            // Returns null here so the constructor's check never throws on an empty object.
            if (words == null && link == null && step == null) return null
            return ManagedNext(words, link, step)
        }
    }
}
