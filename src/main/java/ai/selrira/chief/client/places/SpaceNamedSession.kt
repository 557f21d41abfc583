package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/** One named session. "contextId" is its id; "name" is the name someone gave it.
 *  [ownerName]/[ownerId] name the person who named it; the ids are lowercased,
 *  Core's form.
 *
 *  @param contextId The session's id.
 *  @param name Its name, within 80 chars.
 *  @param ownerName Who named it, when it is known.
 *  @param ownerId Their user id, in Core's lowercased form.
 */
data class SpaceNamedSession(
    val contextId: String,
    val name: String,
    val ownerName: String?,
    val ownerId: String?,
) {
    init {
        // The 80-char limit matches the cut in of, so parsed names always pass.
        pre(ChatApi.isUuid(contextId) && name.isNotEmpty() && name.length <= 80) {
            "a session by its id, with its name"
        }
        // The owner id must already be lowercase; of lowercases it before the UUID check, so
        // mixed-case ids in the JSON pass.
        pre(ownerId == null || (ChatApi.isUuid(ownerId) && ownerId == ownerId.lowercase())) {
            "its person by Core's id, lowercased"
        }
    }

    companion object {
        /** Parses one named session; blank names are skipped.
         *
         * @param value A JSON item for a named session.
         */
        fun of(value: JsonElement): SpaceNamedSession? {
            // An invalid contextId drops the whole entry, while an invalid ownerId only becomes
            // null.
            val contextId = ChatJson.text(get(value, "contextId"))?.lowercase()
                ?.takeIf { ChatApi.isUuid(it) } ?: return null
            // The name is trimmed before the 80-char cut, so whitespace-only names are skipped. A
            // 100-char name keeps its first 80. ownerName is cut to 200 here, but init does not
            // check that.
            val name = ChatJson.text(get(value, "name"))?.trim()?.take(80)
                ?.takeIf { it.isNotEmpty() } ?: return null
            return SpaceNamedSession(
                contextId = contextId,
                name = name,
                ownerName = ChatJson.text(get(value, "ownerName"))?.take(200),
                ownerId = ChatJson.text(get(value, "ownerId"))?.lowercase()
                    ?.takeIf { ChatApi.isUuid(it) },
            )
        }
    }
}
