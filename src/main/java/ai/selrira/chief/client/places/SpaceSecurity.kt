package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/** The texts of an array's items, skipping those without one. */
internal fun words(element: JsonElement?): List<String> =
    (element.array ?: emptyList()).mapNotNull { ChatJson.text(it) }

/** The "noAccount" items, each as its label and words joined. */
internal fun noAccountOf(element: JsonElement?): List<String> =
    (element["noAccount"].array ?: emptyList()).mapNotNull { e ->
        listOfNotNull(ChatJson.text(e.get("label"))?.let { "$it." }, ChatJson.text(e.get("words")))
            .joinToString(" ").ifEmpty { null }
    }
