package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * One memory state as listed: its name, version, last update and size in bytes.
 */
class AgentMemoryHead(
    val name: String,
    val version: Int?,
    val updatedAt: Instant?,
    val sizeBytes: Int?,
) {
    init {
        pre(name.isNotEmpty()) { "a state has a name" }
    }

    /**
     * True for the retired `knowledge.md` state when it is empty.
     */
    val isRetiredEmpty: Boolean get() = name == "knowledge.md" && sizeBytes == 0

    companion object {
        fun of(value: JsonElement): AgentMemoryHead? {
            // When words() gives no name, the row becomes null instead of reaching the init check.
            val name = AgentsPlaceApi.words(value["name"]?.string) ?: return null
            // The camelCase keys are read first; the snake_case ones are used only when the
            // camelCase key is absent.
            return AgentMemoryHead(
                name,
                version = value["version"]?.int,
                updatedAt = AgentsPlaceApi.time((value["updatedAt"] ?: value["updated_at"])?.string),
                sizeBytes = (value["sizeBytes"] ?: value["size_bytes"])?.int,
            )
        }
    }
}
