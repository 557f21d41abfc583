/*
 * Turns a reported reader object into a KeyLocal, returning null when the input is not a JSON
 * object or its health is not one of the known values. Folder entries are parsed only when mine is
 * true, and are capped and deduplicated. deviceId is kept only when AgentsPlaceApi.isUuid accepts
 * it, and is then lowercased. Because of applies the same limits that the init block checks, a
 * value built through of passes them.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A local reader of a key, as reported to the app.
 *
 * [health] is one of [HEALTHS]. [device]/[deviceId] name the reader. [folders] are
 * only present for the key's own person ([mine]).
 */
public data class KeyLocal(
    public val source: String?,
    public val device: String?,
    public val deviceId: String?,
    public val program: String?,
    public val health: String,
    public val at: String?,
    public val lastReadAt: String?,
    public val by: KeyFolderBy?,
    public val detail: String?,
    public val folders: List<KeyFolder>,
    public val honours: Boolean,
    public val mine: Boolean,
) {
    init {
        pre(health in HEALTHS) { "a health edge names" }
        pre(folders.size <= 500) { "at most 500 folders" }
        // Building a KeyLocal directly with folders but mine false fails this check; of avoids it
        // by using an empty list.
        pre(mine || folders.isEmpty()) { "only the key's own person sees its folders" }
    }

    public companion object {
        /**
         * Any other string, such as "error", makes of return null rather than falling back to a
         * default.
         */
        public val HEALTHS: Set<String> = setOf("reading", "off", "running_not_read", "disabled", "unreported")

        public fun of(element: JsonElement?): KeyLocal? {
            val value = element as? JsonObject ?: return null
            val health = ChatJson.text(value["health"])?.takeIf { it in HEALTHS } ?: return null
            // Folders are read only for the key's own person; duplicate paths keep the first.
            val mine = value["mine"].bool == true
            // The cap comes before parsing and deduplicating, so 600 raw entries keep at most 500,
            // and fewer if some fail KeyFolder.of or share a path.
            val folders = if (!mine) {
                emptyList()
            } else {
                (value["folders"].array ?: emptyList())
                    .take(500)
                    .mapNotNull { KeyFolder.of(it) }
                    .distinctBy { it.path }
            }
            // honours and mine are set only for a JSON true; a missing value or any other value
            // gives false.
            return KeyLocal(
                source = ChatJson.text(value["source"]),
                device = ChatJson.text(value["device"]),
                deviceId = ChatJson.text(value["deviceId"])?.takeIf { AgentsPlaceApi.isUuid(it) }?.lowercase(),
                program = ChatJson.text(value["program"]),
                health = health,
                at = ChatJson.text(value["at"]),
                lastReadAt = ChatJson.text(value["lastReadAt"]),
                by = KeyFolderBy.of(value["by"]),
                detail = ChatJson.text(value["detail"]),
                folders = folders,
                honours = value["honours"].bool == true,
                mine = mine,
            )
        }
    }
}
