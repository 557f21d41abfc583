/*
 * Holds an AgentID? callback, the model, the API client, a deviceId and a computer view. Each
 * no-argument call passes all five in that order to `ComputerPage$lambda$39`.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ComputerView

internal class ComputerPageLambda39(
    private val `$callback`: Function1<AgentID?, Unit>,
    private val `$model`: AgentsModel,
    private val `$api`: ChiefApi,
    private val `$deviceId`: String,
    private val `$computer`: ComputerView,
) : () -> Unit {
    override fun invoke(): Unit = `ComputerPage$lambda$39`(
        `$callback`,
        `$model`,
        `$api`,
        `$deviceId`,
        `$computer`,
    )
}
