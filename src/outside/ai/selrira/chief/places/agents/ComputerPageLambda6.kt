package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.client.places.FleetMachine
import ai.selrira.chief.client.places.WorkView
import androidx.compose.runtime.Composer

/**
 * Has the (Composer?, Int) -> Unit shape and carries a computer view, a work view, a fleet
 * machine, a selection flag, the model, the API client, an agent callback, a close action and a
 * stored changed integer. Invoking it forwards those nine values plus the composer and integer it
 * receives to `ComputerPage$lambda$6`.
 */
internal class ComputerPageLambda6(
    private val `$computer`: ComputerView,
    private val `$work`: WorkView,
    private val `$machine`: FleetMachine,
    private val `$selected`: Boolean,
    private val `$model`: AgentsModel,
    private val `$api`: ChiefApi,
    private val `$agent`: Function2<String, Function2<String, String?, Unit>, Unit>,
    private val `$onClose`: Function0<Unit>,
    private val `$$changed`: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Two change integers reach the target: `$$changed`, captured at construction, and `changed`,
     * supplied per call. They arrive in that order, after the captured values.
     */
    override fun invoke(composer: Composer?, changed: Int): Unit = `ComputerPage$lambda$6`(
        `$computer`,
        `$work`,
        `$machine`,
        `$selected`,
        `$model`,
        `$api`,
        `$agent`,
        `$onClose`,
        `$$changed`,
        composer,
        changed,
    )
}
