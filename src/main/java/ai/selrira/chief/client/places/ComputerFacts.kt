/*
 * Turns one JSON object into a checked record of a computer's facts. `of` returns null, and does
 * not throw, when the device, status or key ids are missing or out of range. It trims and bounds
 * each field before building the record. The init block then checks the same rules with pre, so
 * building the record directly must meet them too.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One computer's facts: its device, name and line, its status (a closed
 * set), and the ids of the keys it can reach.
 */
data class ComputerFacts(
    val device: String,
    val name: String,
    val line: String,
    val status: ConnectionStatus,
    val keyIds: List<String>,
) {
    val use: String get() = "Stays on it"

    init {
        pre(device.isNotBlank() && name.isNotBlank() && keyIds.isNotEmpty()) {
            "a computer, named, with its keys"
        }
        pre(status == ConnectionStatus.READING || status == ConnectionStatus.NOT_WORKING ||
            status == ConnectionStatus.NOT_CHECKED || status == ConnectionStatus.PAUSED) {
            "a computer reads, isn't working, isn't checked yet or is paused"
        }
    }

    companion object {
        fun of(el: JsonElement?): ComputerFacts? {
            if (el !is JsonObject) return null
            val device = ChatJson.text(el["device"])?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 } ?: return null
            // A missing or blank name, or one over 200 characters, falls back to the device, so a
            // name always exists.
            val name = ChatJson.text(el["name"])?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 } ?: device
            // Runs of CR/LF become a single space before trimming and cutting to 300 characters. A
            // missing line becomes the empty string.
            val line = ChatJson.text(el["line"])?.replace(Regex("[\\r\\n]+"), " ")?.trim()?.take(300).orEmpty()
            // Only the four statuses that init allows get through. Any other status returns null
            // here instead of failing the pre check.
            val status = ConnectionStatus.of(el["status"])
                ?.takeIf { it == ConnectionStatus.READING || it == ConnectionStatus.NOT_WORKING ||
                    it == ConnectionStatus.NOT_CHECKED || it == ConnectionStatus.PAUSED } ?: return null
            // Only the first 200 entries are read. Ids over 64 characters are dropped and
            // duplicates are removed, so ["a","a","b"] gives ["a","b"].
            val keyIds = (el["keyIds"].array ?: return null).take(200)
                .mapNotNull { ChatJson.text(it)?.takeIf { id -> id.length <= 64 } }.distinct()
            // When every id was dropped, null is returned so that init's non-empty rule is never
            // broken.
            if (keyIds.isEmpty()) return null
            return ComputerFacts(device, name, line, status, keyIds)
        }
    }
}
