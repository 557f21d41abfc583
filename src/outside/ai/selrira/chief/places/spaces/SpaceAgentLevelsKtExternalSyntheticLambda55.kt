/*
 * A no-argument function object that captures seven values, among them a coroutine scope and two
 * MutableState holders, and forwards them all in field order to a static function on
 * SpaceAgentLevelsKt.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceSessionFacts
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class SpaceAgentLevelsKtExternalSyntheticLambda55(
    @JvmField val `f$0`: CoroutineScope?,
    @JvmField val `f$1`: MutableState<*>?,
    @JvmField val `f$2`: SpacesModel?,
    @JvmField val `f$3`: String?,
    @JvmField val `f$4`: SpaceSessionFacts?,
    @JvmField val `f$5`: Function0<*>?,
    @JvmField val `f$6`: MutableState<*>?,
) : () -> Any? {

    override fun invoke(): Any? {
        // The two MutableState fields share a type, so their positions, second and seventh, must
        // stay where the target expects them.
        return SpaceAgentLevelsKt.`$r8$lambda$9bfDsrjIynxdFpvGxssxmWDKwwM`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`
        )
    }
}
