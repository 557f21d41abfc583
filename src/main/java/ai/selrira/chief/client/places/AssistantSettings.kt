package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** What follows the duties themselves. */
class AssistantSettings(
    /** May Chief follow the people involved? */
    val follow: Boolean?,

    /** How the work reaches a machine: ask first, or take it on. */
    val mode: String?,

    /** The machine adopted work lands on; without one, Chief asks. */
    val deviceId: String?,

    /** Standing instructions, applied to every assigned task. */
    val instructions: String?,
) {
    /** Whether adopted tasks take Chief through a real run. */
    val takesItOn: Boolean
        get() = mode == "take_on"

    companion object {
        /** Decodes the settings; `null` when no assistant is set up. */
        fun of(element: JsonElement?): AssistantSettings? {
            // A missing or non-object element means no assistant is set up.
            if (element.obj == null) return null
            // Each absent or unreadable field stays null, so a partly filled object still decodes.
            return AssistantSettings(
                follow = get(element, "follow").bool,
                mode = get(element, "mode").string,
                deviceId = get(element, "deviceId").string,
                instructions = get(element, "instructions").string,
            )
        }
    }
}
