package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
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
            revision = element.get("revision").int,
            step = AgentsPlaceApi.words(element.get("step").string),
            waiting = if (element.get("waiting").bool == null) ManagedWait.list(element.get("waiting")) else emptyList(),
            next = ManagedNext.of(element.get("next")),
        )
    }
}
