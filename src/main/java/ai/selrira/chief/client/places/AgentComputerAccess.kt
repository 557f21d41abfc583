/*
 * Builds an AgentComputerAccess from JSON. Kind restricted gives a bare restricted value; any
 * other kind must be full and needs a usable deviceId and harness under full, or of returns null.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * Whether the agent has full access to a computer, or is restricted. Full access names the computer and the
 * harness that would run it.
 **/
class AgentComputerAccess(
    val full: Boolean,
    val deviceId: String?,
    /** The computer, in words. **/
    val computer: String?,
    val harness: String?,
    val lasts: String?,
    val endsAt: String?,
) {
    init {
        // A full grant built directly must name a device and one of the two harnesses that of
        // accepts.
        pre(!full || (deviceId != null && harness in listOf("claude", "codex"))) {
            "full computer access names its computer and harness"
        }
    }

    companion object {
        fun of(element: JsonElement?): AgentComputerAccess? {
            if (element == null) return null
            val kind = element["kind"].string ?: return null
            if (kind == "restricted") {
                return AgentComputerAccess(false, null, null, null,null, null)
            }
            val full = element["full"]
            // Either key spelling is read; an id that is empty or longer than 64 characters
            // rejects the whole value.
            val deviceId = (full["deviceId"] ?: full["device_id"]).string
                ?.takeIf { !it.isEmpty() && it.length <= 64 } ?: return null
            val harness = full["harness"].string?.takeIf { it == "claude" || it == "codex" } ?: return null
            // This check comes after device and harness, so an unknown kind still returns null
            // even when both are valid.
            if (kind != "full") return null
            // The deviceId is lowercased, and lasts is week only when sent as week; any other
            // value, or none, becomes until_off.
            return AgentComputerAccess(
                full = true,
                deviceId = deviceId.lowercase(),
                computer = AgentsPlaceApi.words(full["computer"].string),
                harness = harness,
                lasts = full["lasts"].string.let { if (it == "week") "week" else "until_off" },
                endsAt = (full["endsAt"] ?: full["ends_at"]).string,
            )
        }
    }
}
