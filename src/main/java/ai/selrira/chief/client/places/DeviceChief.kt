package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

import kotlinx.serialization.json.JsonElement

/**
 * Reading of a device chief: a harness runner in the device_chief role.
 */
object DeviceChief {
    /**
     * Both must match exactly; a harness runner in any other role is not a device chief.
     */
    fun isOne(runner: String?, role: String?): Boolean = runner == "harness" && role == "device_chief"

    /** The server's wake word, or null when absent or longer than 40 characters. */
    fun wake(element: JsonElement?): String? {
        val value = ChatJson.text(element.get("wake"))
        return value?.takeIf { it.length <= 40 }
    }

    /** The named computer, only when the wake word is device_chief or agent_system; otherwise null. */
    fun computer(element: JsonElement?): String? =
        if (wake(element) == "device_chief" || wake(element) == "agent_system") {
            // Any other wake word, or none, yields null even when the answer names a computer.
            PlaceSystemAgent.named(element.get("computer"))
        } else {
            null
        }

    /**
     * The answers-only-from source line, naming the computer. That name comes from the server when it sent one and
     * otherwise from the place's own title, "Chief on <computer>"; null when neither names one.
     */
    fun answersOnlyFrom(wireComputer: String?, name: String): String? {
        // A non-blank server name wins. Otherwise the title "Chief on Studio" gives "Studio"; a
        // title without that exact prefix, or with nothing after it, gives null.
        val computer = wireComputer?.trim()?.takeIf { it.isNotEmpty() } ?: name.takeIf { it.startsWith(ONBOARD_PREFIX) }
            ?.drop(ONBOARD_PREFIX.length)?.trim()?.takeIf { it.isNotEmpty() }
        val answer = if (computer != null) "Answers only from $computer" else null
        // "Answers only from " is 18 characters, so a longer answer shows a non-empty name was
        // added.
        check(ContractKind.POSTCONDITION, answer == null || answer.length > 18) { "the computer named, or nothing" }
        return answer
    }

    private const val ONBOARD_PREFIX = "Chief on "
}
