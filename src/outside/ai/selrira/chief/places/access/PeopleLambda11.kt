/*
 * Click handler that, each time it is invoked, passes its captured scope, the said, problem and
 * busy states, and the ask call to askOnceGo.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.client.places.AccessAskSame
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PeopleLambda11(
    private val scope: CoroutineScope,
    private val said: MutableState<String?>,
    private val problem: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val ask: suspend () -> AccessAskSame,
) : () -> Unit {
    override fun invoke() {
        askOnceGo(scope, said, problem, busy, ask)
    }
}
