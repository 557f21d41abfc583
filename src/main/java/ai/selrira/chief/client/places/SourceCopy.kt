package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** One copy of a source on one computer. The words are the server's own. The
 *  `machine` is the Space's name for the computer. [current] is true unless the
 *  server says the copy is not current. */
class SourceCopy(
    val connectorInstanceId: String,
    val deviceId: String,
    val machine: String,
    val isHome: Boolean,
    val online: Boolean,
    val current: Boolean,
    val behindSince: String?,
    val words: String,
    val fix: String?,
    val tone: String,
) {
    companion object {
        fun of(value: JsonElement): SourceCopy? {
            // Both ids must read as UUIDs, or the whole copy is dropped. They are lowercased so
            // that later matching does not depend on the server's letter case.
            val ci = OverviewRead.id(value["connectorInstanceId"])
                ?.takeIf { AgentsPlaceApi.isUuid(it) } ?: return null
            val device = OverviewRead.id(value["deviceId"])
                ?.takeIf { AgentsPlaceApi.isUuid(it) } ?: return null
            // The server's words are required, and a copy without readable words is dropped. A
            // missing machine name only falls back to "Unnamed computer".
            val words = OverviewRead.words(value["words"], 300) ?: return null
            // Only a literal false clears current, and only a literal true sets online. Any tone
            // other than "ok" or "warn" becomes "quiet".
            return SourceCopy(
                connectorInstanceId = ci.lowercase(),
                deviceId = device.lowercase(),
                machine = OverviewRead.words(value["machine"], 200) ?: "Unnamed computer",
                isHome = value["role"].string == "home",
                online = value["online"].bool == true,
                current = value["current"].bool != false,
                behindSince = OverviewRead.words(value["behindSince"], 40),
                words = words,
                fix = OverviewRead.words(value["fix"], 500),
                tone = when (value["tone"].string) {
                    "ok" -> "ok"
                    "warn" -> "warn"
                    else -> "quiet"
                },
            )
        }
    }
}
