/*
 * Callback taking a space and a level string that forwards both, together with its captured
 * function, scope, model, api, tips and first, to setSpaceLevel.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.places.manage.ManageTips
import kotlinx.coroutines.CoroutineScope

internal class PeopleLambda28(
    private val function: (PersonSpace, () -> Unit) -> Unit,
    private val scope: CoroutineScope,
    private val model: AccessModel,
    private val api: ChiefApi,
    private val tips: ManageTips,
    private val first: String,
) : (PersonSpace, String) -> Unit {
    override fun invoke(
        space: PersonSpace,
        level: String,
    ) {
        setSpaceLevel(function, scope, model, api, tips, first, space, level)
    }
}
