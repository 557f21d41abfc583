package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.getBool
import ai.selrira.chief.client.getInt
import ai.selrira.chief.client.getString
import kotlinx.serialization.json.JsonElement

/**
 * The setup progress a managed-agent answer carries: its revision, the step it is on, what it is
 * waiting on, and the server-named next step.
 */
class ManagedSetup(
    val revision: Int?,
    val step: String?,                      // the step setup is on
    val waiting: List<ManagedWait>,         // what setup is waiting on (empty when the answer gives only a yes or no)
    val next: ManagedNext?,
) {
    companion object {
        /**
         * The return type is never null, so an answer always carries a setup. A boolean `waiting`
         * leaves the list empty; only a non-boolean value is read as waits.
         */
        fun of(element: JsonElement?): ManagedSetup = ManagedSetup(
            revision = element.get("revision").getInt(),
            step = AgentsPlaceApi.words(element.get("step").getString()),
            waiting = if (element.get("waiting").getBool() == null) ManagedWait.list(element.get("waiting")) else emptyList(),
            next = ManagedNext.of(element.get("next")),
        )
    }
}
