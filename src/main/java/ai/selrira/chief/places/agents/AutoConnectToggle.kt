package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.WorkChange
import ai.selrira.chief.client.places.setComputerWork

/**
 * Turn auto-connect on or off for one work row, and save it
 * (`setComputerWork(id, AutoConnect(on))`).
 */
internal class AutoConnectToggle(private val api: AgentsPlaceApi, private val on: Boolean) {
    /**
     * Only the auto-connect flag is in this change; other work settings are not part of it.
     */
    suspend operator fun invoke(workId: String) =
        api.setComputerWork(workId, WorkChange.AutoConnect(on))
}
