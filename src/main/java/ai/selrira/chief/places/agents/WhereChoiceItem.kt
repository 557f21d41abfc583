package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSetupReview
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One computer the agent can run on; picking it saves it into the computer access. */
@Composable
private fun WhereChoiceItem(
    choice: AgentSetupReview.ComputerChoice,
    chosen: String?,
    access: Map<String, JsonElement>,
    onSave: (JsonObject) -> Unit,
) {
    val selected = choice.id == chosen
    PickLine(choice.name, null, selected) {
        // `access + pair` replaces any existing "computer" entry and keeps every other key. The
        // result is saved under "computerAccess".
        onSave(JsonObject(mapOf("computerAccess" to JsonObject(access + ("computer" to JsonPrimitive(choice.id))))))
    }
}
