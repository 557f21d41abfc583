/*
 * Holds a Boolean callback, the model, the API client, a deviceId and a computer view. A plain
 * call hands all five, in constructor order, to `ComputerPage$lambda$21`.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ComputerView

internal class ComputerPageLambda21(
    private val `$callback`: Function1<Boolean, Unit>,
    private val `$model`: AgentsModel,
    private val `$api`: ChiefApi,
    private val `$deviceId`: String,
    private val `$computer`: ComputerView,
) : () -> Unit {
    /**
     * The callback is only passed along here and is never invoked by this class itself.
     */
    override fun invoke(): Unit = `ComputerPage$lambda$21`(
        `$callback`,
        `$model`,
        `$api`,
        `$deviceId`,
        `$computer`,
    )
}
