package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/** A proxy's id, optional name and status; other fields are ignored. */
data class ProxyState(val id: String, val name: String?, val status: String) {
    /**
     * Unlike ProxyRow.enabled, only the exact status active counts; any other value, including an
     * unknown one, is not enabled.
     */
    val enabled: Boolean get() = status == "active"

    companion object {
        /** Null when the id or status is missing. */
        fun of(element: JsonElement?): ProxyState? {
            val json = ChatJson
            val id = json.text(element["id"]) ?: return null
            val status = json.text(element["status"]) ?: return null
            return ProxyState(id, element["name"].string, status)
        }
    }
}
