package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.client.places.agentsPlace

/** A connection paused or resumed right: one `pause`/`resume` call, then the matching reply —
 *  jobs say their messages wait, connections say their calls are refused. */
public suspend fun setConnectionPaused(paused: Boolean, api: ChiefApi, row: AgentRowView, isJob: Boolean): String {
    // Exactly one call runs, keyed by row.ref either way.
    if (paused) api.agentsPlace.pause(row.ref) else api.agentsPlace.resume(row.ref)
    val name = row.name
    // Branch order matters: a paused job must match the first case before the plain isJob case.
    return when {
        isJob && paused -> "$name is paused. New messages wait until you resume it."
        isJob -> "$name is resumed. Saved requests go to it now."
        paused -> "$name is paused. Its calls to Chief are refused until you resume it."
        else -> "$name works again."
    }
}
