package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import kotlinx.serialization.json.JsonElement

/** What a project review came back with: the project as it now stands, and the observation it landed. */
class ProjectReceipt(val project: MemoryProject?, val observationId: String?) {
    companion object {
        fun of(result: JsonElement, tool: String): ProjectReceipt {
            if (result.obj == null) throw ChiefError.unreadable(tool)
            return ProjectReceipt(
                project = result["project"]?.let { MemoryProject.of(it) },
                observationId = ChatJson.text(result["observationId"]),
            )
        }
    }
}
