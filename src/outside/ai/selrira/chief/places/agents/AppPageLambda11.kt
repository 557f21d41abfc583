/*
 * Holds the arguments of one composable call and replays them on demand. Each invoke passes every
 * stored value in a fixed order to appPageLambda11, followed by the Composer and flags that the
 * caller supplies.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import androidx.compose.runtime.Composer

// Lambda from AppPage.kt that hands its captured arguments and change flags on.
internal class AppPageLambda11(
    private val label: String,
    private val ref: String,
    private val keys: GrantKeys,
    private val target: String,
    private val wide: Boolean,
    private val askFirst: Boolean?,
    private val ids: List<*>,
    private val model: AgentsModel,
    private val api: ChiefApi,
    private val act: (String?) -> Unit,
    private val removable: Boolean,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * The changed, changed1 and defaults values are fixed when the object is built. Only the flags
     * argument varies between calls.
     */
    override fun invoke(composer: Composer, flags: Int) {
        appPageLambda11(
            label,
            ref,
            keys,
            target,
            wide,
            askFirst,
            ids,
            model,
            api,
            act,
            removable,
            changed,
            changed1,
            defaults,
            composer,
            flags,
        )
    }
}
