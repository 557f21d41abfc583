package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefError

/** Surfaces a failed hold action as a notice, then re-reads the model through
 *  [reread]. */
suspend fun AgentsModel.applyHoldError(e: ChiefError?, reread: suspend () -> Unit) {
    if (e != null) notice = AgentsNotice(e.message, false, e.openUrl)
    // Runs even when e is null, so success also refreshes.
    reread()
}
