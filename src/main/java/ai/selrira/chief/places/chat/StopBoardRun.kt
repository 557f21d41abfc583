/*
 * Asks the board API to stop a run, always returning null.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.SpaceBoardApi

suspend fun stopBoardRun(api: SpaceBoardApi, run: String): String? {
    api.stopRun(run)
    return null
}
