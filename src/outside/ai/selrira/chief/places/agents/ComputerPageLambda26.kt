/*
 * Captures an AgentID? callback, the model, the API client, a deviceId, a computer view and a
 * nullable paused value. Each call forwards all six to `ComputerPage$lambda$26`.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ComputerView

internal class ComputerPageLambda26(
    private val `$callback`: Function1<AgentID?, Unit>,
    private val `$model`: AgentsModel,
    private val `$api`: ChiefApi,
    private val `$deviceId`: String,
    private val `$computer`: ComputerView,
    private val `$paused`: Long?,
) : () -> Unit {
    /**
     * `$paused` is a plain Long? read once at construction, so a later pause change is only seen
     * through a new instance.
     */
    override fun invoke(): Unit = `ComputerPage$lambda$26`(
        `$callback`,
        `$model`,
        `$api`,
        `$deviceId`,
        `$computer`,
        `$paused`,
    )
}
