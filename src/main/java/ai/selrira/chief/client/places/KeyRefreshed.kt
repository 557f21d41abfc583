package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.getBool
import ai.selrira.chief.client.getString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Each property is re-read from the raw result on every access; nothing is cached.
 */
class KeyRefreshed(val result: JsonElement) {
    val ok: Boolean? get() = get(result, "ok")?.getBool()

    val message: String? get() = ChatJson.text(get(result, "message"))

    /**
     * A missing or non-boolean flag counts as false.
     */
    val canFixWithAssistant: Boolean get() = get(result, "canFixWithAssistant")?.getBool() == true

    /**
     * The URL is kept only if it passes isWebPage; a non-object result gives null.
     */
    val openUrl: String? get() = (result as? JsonObject)?.get("openUrl")?.getString()?.takeIf { KeysApi.isWebPage(it) }
}
