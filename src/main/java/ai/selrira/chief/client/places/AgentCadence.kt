package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.obj
import kotlinx.serialization.json.JsonElement

/** How often a schedule runs. **/
class AgentCadence(
    /** The recurrence rule: `FREQ=DAILY` and the rest. **/
    val rrule: String?,
    val tzMode: String?,
    val zone: String?,
    /** The cadence in the workspace's own words. **/
    val words: String?,
) {
    companion object {
        fun of(element: JsonElement?): AgentCadence? {
            // Anything but a JSON object gives no cadence.
            if (element.obj == null) return null
            val rrule = AgentsPlaceApi.words(element["rrule"].string)
            val words = AgentsPlaceApi.words(element["words"].string)
            // A cadence needs a rule or words after `AgentsPlaceApi.words`. A time zone mode or
            // zone alone is not enough.
            if (rrule == null && words == null) return null
            return AgentCadence(
                rrule = rrule,
                tzMode = element["tzMode"].string,
                zone = element["zone"].string,
                words = words,
            )
        }
    }
}
