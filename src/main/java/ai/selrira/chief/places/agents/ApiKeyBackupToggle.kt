package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.WorkChange
import ai.selrira.chief.client.places.setComputerWork

/**
 * Turn the API-key backup on or off for one work row, and save it. No count is
 * sent.
 */
internal class ApiKeyBackupToggle(private val api: AgentsPlaceApi, private val on: Boolean) {
    /**
     * The count is null here, so a new count goes through ApiKeyBackupCount, which also forces
     * backup on.
     */
    suspend operator fun invoke(workId: String) =
        api.setComputerWork(workId, WorkChange.ApiKey(on, null))
}
