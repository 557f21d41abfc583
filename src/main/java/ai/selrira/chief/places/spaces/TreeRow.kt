/*
 * Holds one conversation row of a space tree: its status, age, waiting target and optional live
 * run card, with pre checks at construction that keep these fields consistent with each other.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.ConversationWork
import ai.selrira.chief.client.places.SpaceAgent
import ai.selrira.chief.contract.pre

/** One conversation, by its agent. what matters: on, waiting, quiet. */
class TreeRow(
    val key: String,
    val name: String,
    val agent: SpaceAgent?,
    val status: TreeStatus,
    val since: String?,
    val ageMillis: Long,
    val waitingOn: String?,
    /** What they're working on. */
    val doing: String?,
    /** This agent's run card, when their turn is going on. */
    val run: ConversationWork? = null,
    /** Who asked, when the run says. */
    val asker: String? = null,
) {
    init {
        pre(key.isNotEmpty() && name.isNotEmpty() && ageMillis >= 0) {
            "a row by its agent, named"
        }
        pre(status != TreeStatus.QUIET || since == null) {
            "a quiet row says no time"
        }
        // A row that is not quiet needs a since value, unless a run card is present to show it is
        // working.
        pre(status == TreeStatus.QUIET || since != null || run != null) {
            "a row at work says how long, unless only its run card says it works"
        }
        // The run's agentId must equal the row agent's id in lowercase, so an agent id "Ab"
        // matches an agentId "ab".
        pre(run == null || (run.live && agent != null && agent.id.lowercase() == run.agentId)) {
            "a live run of this row's agent"
        }
        pre(asker == null || run != null) { "who asked is said of a run" }
        pre(waitingOn == null || status == TreeStatus.WAITING) {
            "only a waiting row waits on someone"
        }
        // A row with no agent cannot be quiet.
        pre(agent != null || status != TreeStatus.QUIET) {
            "work the space doesn't list shows only while it goes on"
        }
    }

    /**
     * True only when a waiting row's waitingOn is exactly this text; any other waiting text gives
     * false.
     */
    val waitsOnYou: Boolean get() = status == TreeStatus.WAITING && waitingOn == "Waiting on you"
}
