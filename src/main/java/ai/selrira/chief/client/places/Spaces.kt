package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import kotlinx.serialization.json.JsonElement

/** A person's id from the wire, or null when it is not an id or is longer than
 *  40 characters.
 */
fun personId(element: JsonElement?): String? =
    ChatJson.text(element)?.takeIf { SpacesApi.isId(it) && it.length <= 40 }

/** The agent's face for an entry: the trimmed text, 1 to 32 characters with no
 *  control characters, or null.
 */
fun agentFaceOf(element: JsonElement?): String? {
    // Length is measured after trimming, so " ab " counts as 2 characters.
    val face = ChatJson.text(element)?.trim()
        ?: return null
    if (face.isEmpty() || face.length > 32) {
        return null
    }
    // One control character anywhere rejects the whole face; nothing is stripped.
    return face.takeUnless { s ->
        s.any { it.isISOControl() }
    }
}

/** Whether a handle names a codebase: it carries the `code:` prefix and is at most
 *  600 characters long.
 */
fun isProjectCodeHandle(handle: String): Boolean =
    handle.startsWith("code:") && handle.length <= 600
