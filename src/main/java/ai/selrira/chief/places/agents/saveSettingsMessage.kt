/*
 * Sends one agent edit, passing the revision it was based on, and picks the message to show: the
 * caller's saved text, or a notice naming the agent's handle when the returned revision did not
 * move.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentEdit
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.edit

/** Write one edit; "Nothing changed" when the revision stayed the same. */
suspend fun ChiefApi.saveSettingsMessage(
    agent: AgentSummary,
    before: Int,
    change: AgentEdit,
    saved: String,
): String {
    val answer = agentsPlace.edit(agent.reference, before, change)
    // For example, sending before = 7 and getting revision 7 back gives the notice, while revision
    // 8 returns saved.
    return if (answer.revision == before) {
        "Nothing changed: ${agent.handle} already had these settings."
    } else {
        saved
    }
}
