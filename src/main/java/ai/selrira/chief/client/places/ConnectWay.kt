package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import kotlinx.serialization.json.JsonElement

/** One way to connect a service, as Chief shows it. */
data class ConnectWay(
    val service: String,
    val kind: String,
    val label: String,
    val keyId: String?,
    /** Names of the further fields the server wants. */
    val extras: List<String>,
    /** The credential's service id. Falls back to [service]. */
    val serviceId: String,
) {
    companion object {
        /**
         * A way with no text service, kind or label is dropped as null.
         */
        fun of(value: JsonElement): ConnectWay? {
            val service = ChatJson.text(value["service"]) ?: return null
            val kind = ChatJson.text(value["kind"]) ?: return null
            val label = ChatJson.text(value["label"]) ?: return null
            // A missing serviceId falls back to service. A missing extras array gives an empty
            // list, and non-text entries in it are skipped.
            return ConnectWay(
                service = service,
                kind = kind,
                label = label,
                keyId = ChatJson.text(value["keyId"]),
                extras = (value["extras"].array ?: emptyList()).mapNotNull(ChatJson::text),
                serviceId = ChatJson.text(value["serviceId"]) ?: service,
            )
        }
    }
}
