/*
 * Reads a machine's work settings from JSON and applies defaults when fields are unset: the
 * assistant and session waking default to on, and paused defaults to false. `checked` pulls the
 * "machine" entry out of an answer and throws if it is unreadable or names a different device.
 * Device ids and agent ids are matched case-insensitively.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string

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
    val takesAssistant: Boolean get() = assistant ?: true

    val wakesSessions: Boolean get() = wakes ?: true

    val isPaused: Boolean get() = paused ?: false

    val pausedUntilDate: Instant? get() = AgentsPlaceApi.time(pausedUntil)

    fun runs(agentId: String): Boolean {
        if (agentsOff.isEmpty()) return true
        // An agent runs unless its id, ignoring case, appears in the off list.
        return agentsOff.none { it.lowercase() == agentId.lowercase() }
    }

    companion object {
        fun of(element: JsonElement?): MachineWork? {
            // Anything that is not a JSON object yields null.
            element.obj ?: return null
            val device = get(element, "deviceId").string
            val assistant = get(element, "assistant").bool
            val wakes = get(element, "wakes").bool
            // A missing array means no agent is off, and non-string entries are dropped.
            val agents = (get(element, "agentsOff").array ?: emptyList())
                .mapNotNull { it.string }
            val paused = get(element, "paused").bool
            val pausedAt = get(element, "pausedAt").string
            val pausedUntil = get(element, "pausedUntil").string
            return MachineWork(device, assistant, wakes, agents, paused, pausedAt, pausedUntil)
        }

        // The answer must describe this very machine when it names one.
        fun checked(answer: JsonElement, deviceId: String, tool: String): MachineWork {
            val work = of(get(answer, "machine")) ?: throw ChiefError.unreadable(tool)
            val named = work.deviceId
            // An answer that names no device is accepted as-is.
            if (named != null && named.lowercase() != deviceId.lowercase()) {
                throw ChiefError.unreadable(tool)
            }
            return work
        }
    }
}
