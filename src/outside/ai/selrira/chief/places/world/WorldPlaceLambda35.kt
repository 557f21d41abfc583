/*
 * Holds eight values so that a disposable effect can later run one fixed body with them and with
 * its own scope.
 */
package ai.selrira.chief.places.world

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

// Binds the map host, model and state values to the disposable effect body.
class WorldPlaceLambda35(
    private val host: WorldMapHost,
    private val model: WorldModel,
    private val info: WorldHostInfo,
    private val scope: CoroutineScope,
    private val set: Set<*>,
    private val stateOne: State<*>,
    private val stateTwo: State<*>,
    private val stateThree: State<*>,
) : (DisposableEffectScope) -> Any {
    /**
     * Each call forwards the held values in constructor order, with the effect scope last, and
     * returns whatever worldPlaceLambda35 returns.
     */
    override fun invoke(effectScope: DisposableEffectScope): Any =
        worldPlaceLambda35(host, model, info, scope, set, stateOne, stateTwo, stateThree, effectScope)
}
