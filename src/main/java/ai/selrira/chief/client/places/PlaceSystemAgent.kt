package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * Reading of a system agent: a harness runner in the agent_system role, an agent of an agent
 * system (its [system]) on a computer or a server (its [host]).
 */
object PlaceSystemAgent {
    fun isOne(runner: String?, role: String?): Boolean = runner == "harness" && role == "agent_system"

    /** The system it belongs to, e.g. `hermes`. */
    fun system(element: JsonElement?): String? = ChatJson.text(element["system"])?.takeIf { it.length <= 40 }

    /** The server it runs on, when it runs on one. */
    fun host(element: JsonElement?): String? = ChatJson.text(element["host"])?.takeIf { it.length <= 200 }

    /** What the server warns about it. */
    fun warnings(element: JsonElement?): List<JsonElement> = element["warnings"].array.orEmpty()

    /** A computer's name as the answer gives it, or null when blank or over 200 characters. */
    fun named(element: JsonElement?): String? = ChatJson.text(element)?.takeIf { it.length <= 200 }

    /**
     * The line that names where a computer agent runs: the computer Chief answers from, or the
     * system and where it is; null for any other agent.
     */
    fun placeLine(
        runner: String?,
        role: String?,
        name: String,
        computer: String?,
        system: String?,
        host: String?,
    ): String? = when {
        DeviceChief.isOne(runner, role) -> DeviceChief.answersOnlyFrom(computer, name)
        isOne(runner, role) -> {
            val systemName = system?.let { AgentSystemWords.name(it) }
            val where = computer ?: host
            listOfNotNull(systemName, where?.let { "on $it" }).joinToString(" ").ifEmpty { null }
        }
        else -> null
    }
}
