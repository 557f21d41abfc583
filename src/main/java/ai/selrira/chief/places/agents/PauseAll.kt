package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace

import java.time.Instant

/** Pauses all of the account's agents; with [until] it is a timed pause.
 * Returns the line that says for how long. */
internal suspend fun pauseAll(api: ChiefApi, until: Instant?): String {
    api.agentsPlace.pause(until = until)
    // A null until means an open-ended pause that lasts until the agents are resumed.
    return if (until != null) "All your agents are paused until ${AgentsWords.time(until)}."
    else "All your agents are paused until you resume them."
}
