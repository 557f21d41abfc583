package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.WorkChange
import ai.selrira.chief.client.places.setComputerWork

/**
 * Keep the API-key backup on with a new count for one work row, and save it.
 */
internal class ApiKeyBackupCount(private val api: AgentsPlaceApi, private val c: Int) {
    /**
     * Always sends true with the count, so setting a count also turns the backup on.
     */
    suspend operator fun invoke(workId: String) =
        api.setComputerWork(workId, WorkChange.ApiKey(true, c))
}
