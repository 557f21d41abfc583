package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The two addresses an agent connects to: "connectorUrl" is the connector's address and
 * "frontDoorUrl" is the front door's address.
 */
class AgentConnectAddresses(
    /** The connector's address, absent when there is none. */
    val connectorUrl: String?,
    /** The front door's address. */
    val frontDoorUrl: String,
) {
    init {
        pre(isWebAddress(frontDoorUrl) && (connectorUrl == null || isWebAddress(connectorUrl))) {
            "both are http(s) addresses"
        }
        // A null connector always passes, since frontDoorUrl is never null.
        pre(connectorUrl != frontDoorUrl) { "the connector address is not the front door" }
    }

    companion object {
        /** A parseable http(s) address with no surrounding whitespace. */
        fun isWebAddress(text: String): Boolean =
            text.trim() == text && text.toHttpUrlOrNull() != null

        fun of(element: JsonElement?): AgentConnectAddresses? {
            val frontDoor = get(element, "frontDoorUrl").string?.takeIf { isWebAddress(it) } ?: return null
            // An invalid connector address, or one equal to the front door, becomes null instead
            // of rejecting the answer, so the init checks cannot fail here.
            val connector = get(element, "connectorUrl").string
                ?.takeIf { isWebAddress(it) }?.takeIf { it != frontDoor }
            return AgentConnectAddresses(connectorUrl = connector, frontDoorUrl = frontDoor)
        }
    }
}
