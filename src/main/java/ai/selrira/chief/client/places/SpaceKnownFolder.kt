package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * A folder a computer already knows of.
 *
 * @param name a short label, the folder's own name when nothing names it.
 * @param path the absolute path.
 * @param shown what the screen tells the person the folder is.
 */
data class SpaceKnownFolder(
    val name: String,
    val path: String,
    val shown: String,
) {
    init {
        // A folder always has a label, an absolute path and text to show, so the screen never
        // needs its own fallback.
        pre(name.isNotEmpty() && path.startsWith("/") && shown.isNotEmpty()) { "a named folder by its absolute path" }
    }

    companion object {
        /** Null when there is no usable absolute path of at most 1000 characters. */
        fun of(value: JsonElement): SpaceKnownFolder? {
            // A path over 1000 characters drops the folder rather than being cut, since a cut path
            // would name another folder.
            val path = ChatJson.text(value["path"])?.takeIf { it.startsWith("/") && it.length <= 1000 }
                ?: return null
            // The fallback is the last path segment: "/home/a/" gives "a", and "/" leaves nothing,
            // so the label is "/".
            val named = ChatJson.text(value["name"])?.take(200)?.takeIf { it.isNotEmpty() }
                ?: path.trimEnd('/').substringAfterLast('/').ifEmpty { path }
            val shown = ChatJson.text(value["shown"])?.take(1000)?.takeIf { it.isNotEmpty() } ?: path
            return SpaceKnownFolder(named, path, shown)
        }
    }
}
