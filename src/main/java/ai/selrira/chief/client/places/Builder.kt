package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * The words in an error the server answered with, or null when there is no body.
 */
internal fun errorWords(body: JsonElement?): String? {
    // No body, or a JSON null body, has no words.
    if (body == null || body is JsonNull) return null
    // A body that getString reads as text is the message itself.
    body.string?.let { return it }
    val code = ChatJson.text(body["code"])
    val detail = ChatJson.text(body["detail"]) ?: ChatJson.text(body["message"])
    // "detail" wins over "message". The code and the detail are joined with ": ", and with neither
    // the words are "it failed".
    return listOfNotNull(code, detail).joinToString(": ").ifEmpty { "it failed" }
}
