/*
 * Shows one treatment cap as a settings row whose trailing switch passes the new value to
 * applySpaceToggle. The row is built once with the model, api, scope, tips and first name, then
 * called once for each cap. Each flip starts a separate coroutine in the given scope.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AccessPerson
import ai.selrira.chief.client.places.TreatmentCap
import ai.selrira.chief.places.manage.ManageTips
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.ManageSwitch
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One cap's row; its switch is disabled while this person's access is changing. */
class PersonCapRow(
    private val model: AccessModel,
    private val person: AccessPerson,
    private val scope: CoroutineScope,
    private val api: ChiefApi,
    private val tips: ManageTips,
    private val first: String,
) {
    /**
     * As an operator invoke, an instance can be called like a composable function, for example
     * row(cap).
     */
    @Composable
    operator fun invoke(cap: TreatmentCap) {
        ManageRow(
            label = cap.label,
            hint = cap.account,
            trailing = {
                ManageSwitch(
                    on = cap.on,
                    label = cap.label,
                    enabled = person.id !in model.changing,
                    onChange = { toggle ->
                        scope.launch {
                            // launch returns at once, so onChange ends before applySpaceToggle
                            // runs. The switch keeps showing cap.on until it is redrawn with a new
                            // cap.
                            applySpaceToggle(model, api, person, cap, toggle, tips, first)
                        }
                    },
                )
            },
            style = ChiefType.ui.at(15f),
        )
    }
}
