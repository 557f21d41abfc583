package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * A named computer a level grant can name, with whether it can sandbox a run, the harnesses it
 * sandboxes, and the folders it knows of.
 */
data class SpaceLevelComputer(
    val id: String,
    val label: String,
    val online: Boolean,
    val sandbox: Boolean,
    val sandboxWhy: String?,
    private val sandboxHarnesses: List<String>,
    val folders: List<SpaceKnownFolder>,
) {
    init {
        pre(id.isNotEmpty() && label.isNotEmpty()) { "a computer by id and name" }
        // A computer that can sandbox gives no reason. One that cannot may still give none.
        pre(!sandbox || sandboxWhy == null) { "it can sandbox a run, or says why not" }
    }

    /** Whether a run of that harness, Claude when none is named, is sandboxed on this computer. */
    fun sandboxRuns(harness: String?): Boolean = sandbox && (harness ?: "claude") in sandboxHarnesses

    companion object {
        /** Null when there is no usable id. */
        fun of(value: JsonElement): SpaceLevelComputer? {
            val id = ChatJson.text(value["id"])?.take(200)?.takeIf { it.isNotEmpty() } ?: return null
            // A missing or non-true value means the computer cannot sandbox.
            val available = value["sandbox"]["available"].bool == true
            val harnesses =
                (value["sandbox"]["harnesses"].array ?: emptyList()).take(8).mapNotNull { ChatJson.text(it) }
            val label = ChatJson.text(value["label"])?.take(120)?.takeIf { it.isNotEmpty() } ?: "A computer"
            val online = value["online"].bool == true
            val why =
                if (available) null else ChatJson.text(value["sandbox"]["why"])?.take(400)
            val folders =
                (value["folders"].array ?: emptyList()).take(50).mapNotNull { SpaceKnownFolder.of(it) }
                    .distinctBy { it.path }
            return SpaceLevelComputer(
                id,
                label,
                online,
                available,
                why,
                if (available) harnesses.ifEmpty { listOf("claude") } else emptyList(),
                folders,
            )
        }
    }
}
