/*
 * Asks the board API to stop a run, then always returns null.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceBoardApi

internal suspend fun SpaceBoardApi.stopRunAction(runId: String): String? {
    stopRun(runId)
    return null
}
