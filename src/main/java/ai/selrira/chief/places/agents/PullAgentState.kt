package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.sync.SyncEngine

/** Pulls the agent, computer and session resources into [engine]. Returns the pull's
 *  result, or false when the pull fails with a [ChiefError]. */
suspend fun pullAgentState(engine: SyncEngine, api: ChiefApi): Boolean = try {
    engine.pull(api, setOf("agent", "computer", "session"))
} catch (e: ChiefError) {
    // Only ChiefError becomes false; any other exception still reaches the caller.
    false
}
