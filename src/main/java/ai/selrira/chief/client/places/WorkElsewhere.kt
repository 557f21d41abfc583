/*
 * Holds a device reference: a lowercase id passing ChatApi.isUuid and a nonblank label of at most
 * 200 chars. The parser returns null, rather than failing the constructor check, when either field
 * is off.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

data class WorkElsewhere(val deviceId: String, val label: String) {
    init {
        pre(ChatApi.isUuid(deviceId) && deviceId == deviceId.lowercase() && !label.isBlank() && label.length <= 200) {
            "a computer by its id and name"
        }
    }

    companion object {
        fun of(element: JsonElement?): WorkElsewhere? {
            val json = ChatJson
            // Either key spelling is accepted, and the id is lowercased before the check, so the
            // constructor's lowercase rule always holds.
            val deviceId = (json.text(element["deviceId"] ?: element["device_id"]))
                ?.lowercase()?.takeIf { ChatApi.isUuid(it) } ?: return null
            val label = json.text(element["label"])?.takeIf { it.isNotBlank() && it.length <= 200 } ?: return null
            return WorkElsewhere(deviceId, label)
        }
    }
}
