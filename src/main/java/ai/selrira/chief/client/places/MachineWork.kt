package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.getArray
import ai.selrira.chief.client.getBool
import ai.selrira.chief.client.getObj
import ai.selrira.chief.client.getString

import java.time.Instant

import kotlinx.serialization.json.JsonElement

class MachineWork(
    val deviceId: String?,
    private val assistant: Boolean?,
    private val wakes: Boolean?,
    private val agentsOff: List<String>,
    private val paused: Boolean?,
    private val pausedAt: String?,
    private val pausedUntil: String?,
) {
    /**
     * Absent flags mean assistant and wakes on, not paused.
     */
    val takesAssistant: Boolean get() = assistant ?: true

    val wakesSessions: Boolean get() = wakes ?: true

    val isPaused: Boolean get() = paused ?: false

    val pausedUntilDate: Instant? get() = AgentsPlaceApi.time(pausedUntil)

    /**
     * An empty list runs every agent. Ids match ignoring case.
     */
    fun runs(agentId: String): Boolean {
        if (agentsOff.isEmpty()) return true
        return agentsOff.none { it.lowercase() == agentId.lowercase() }
    }

    companion object {
        /**
         * Null unless the element is an object. Non-string agentsOff entries are dropped.
         */
        fun of(element: JsonElement?): MachineWork? {
            getObj(element) ?: return null
            val device = getString(get(element, "deviceId"))
            val assistant = getBool(get(element, "assistant"))
            val wakes = getBool(get(element, "wakes"))
            val agents = (getArray(get(element, "agentsOff")) ?: emptyList())
                .mapNotNull { getString(it) }
            val paused = getBool(get(element, "paused"))
            val pausedAt = getString(get(element, "pausedAt"))
            val pausedUntil = getString(get(element, "pausedUntil"))
            return MachineWork(device, assistant, wakes, agents, paused, pausedAt, pausedUntil)
        }

        // The answer must describe this very machine when it names one.
        fun checked(answer: JsonElement, deviceId: String, tool: String): MachineWork {
            val work = of(get(answer, "machine")) ?: throw ChiefError.unreadable(tool)
            val named = work.deviceId
            if (named != null && named.lowercase() != deviceId.lowercase()) {
                throw ChiefError.unreadable(tool)
            }
            return work
        }
    }
}
