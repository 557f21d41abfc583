/*
 * Reads one end of a source move from JSON: a device, its machine name and an optional connector,
 * where only a UUID device id is required.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

class SourcePlace(
    val deviceId: String,
    val machine: String,
    val connectorInstanceId: String?,
) {
    companion object {
        fun of(element: JsonElement?): SourcePlace? {
            val deviceId = OverviewRead.id(element["deviceId"])
                ?.takeIf { AgentsPlaceApi.isUuid(it) }?.lowercase() ?: return null
            val machine = OverviewRead.words(element["machine"], 200) ?: "Unnamed computer"
            // The connector id is lowercased but, unlike the device id, not UUID-checked.
            val connector = OverviewRead.id(element["connectorInstanceId"])?.lowercase()
            return SourcePlace(deviceId, machine, connector)
        }
    }
}
