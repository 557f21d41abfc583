/*
 * Reads each field from a refresh result on every access, with no caching. canFixWithAssistant is
 * false unless the result holds an explicit true.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class KeyRefreshed(val result: JsonElement) {
    val ok: Boolean? get() = get(result, "ok")?.bool

    val message: String? get() = ChatJson.text(get(result, "message"))

    val canFixWithAssistant: Boolean get() = get(result, "canFixWithAssistant")?.bool == true

    /**
     * A result that is not an object gives null, and any URL that KeysApi.isWebPage rejects is
     * dropped.
     */
    val openUrl: String? get() = (result as? JsonObject)?.get("openUrl")?.string?.takeIf { KeysApi.isWebPage(it) }
}
