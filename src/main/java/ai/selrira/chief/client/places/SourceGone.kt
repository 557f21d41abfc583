/*
 * Reads a server JSON object into a record of a source copy gone from its computer; of returns
 * null when either id fails the UUID check or the words can't be read.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/** A copy of a source that is gone from its computer. The words are the server's. */
class SourceGone(
    val connectorInstanceId: String,
    val deviceId: String,
    val machine: String,
    val words: String,
) {
    companion object {
        fun of(value: JsonElement): SourceGone? {
            val ci = OverviewRead.id(value["connectorInstanceId"])
                ?.takeIf { AgentsPlaceApi.isUuid(it) } ?: return null
            val device = OverviewRead.id(value["deviceId"])
                ?.takeIf { AgentsPlaceApi.isUuid(it) } ?: return null
            val words = OverviewRead.words(value["words"], 300) ?: return null
            // Both ids are lowercased, and a missing or unreadable machine becomes a fixed
            // placeholder name.
            return SourceGone(ci.lowercase(), device.lowercase(), OverviewRead.words(value["machine"], 200) ?: "Unnamed computer", words)
        }
    }
}
