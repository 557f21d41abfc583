/*
 * Wraps one call that turns the API key on with the cap fixed at construction and returns the
 * updated work view.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.WorkChange
import ai.selrira.chief.client.places.WorkView
import ai.selrira.chief.client.places.setComputerWork

/** Turns the API key on with the given cap. */
internal class SetComputerCap(
    private val api: AgentsPlaceApi,
    private val cap: Int,
) {
    /**
     * The cap goes through unchecked here, with enabled always true.
     */
    suspend operator fun invoke(reason: String): WorkView =
        api.setComputerWork(
            reason,
            WorkChange.ApiKey(true, cap),
        )
}
