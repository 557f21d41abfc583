/*
 * A no-argument function object that keeps sixteen captured values and, when invoked, hands them
 * on unchanged and in field order to one static function on SpaceAgentLevelsKt, returning whatever
 * that function returns. Nothing is computed or checked here, and the captured MutableState
 * holders are shared by reference, so later writes through them are visible to that call.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import ai.selrira.chief.client.places.SpaceLevelOffer
import ai.selrira.chief.client.places.SpaceSandboxLimits
import androidx.compose.runtime.MutableState

/**
 * Every field is nullable and exposed as a plain Java field, and the Int is boxed, so null is a
 * possible value for it too.
 */
class SpaceAgentLevelsKtExternalSyntheticLambda32(
    @JvmField val `f$0`: SpaceLevelOffer?,
    @JvmField val `f$1`: SpaceAgentChoice?,
    @JvmField val `f$2`: String?,
    @JvmField val `f$3`: String?,
    @JvmField val `f$4`: List<*>?,
    @JvmField val `f$5`: Int?,
    @JvmField val `f$6`: SpaceSandboxLimits?,
    @JvmField val `f$7`: SpacesModel?,
    @JvmField val `f$8`: SpaceAgentLevels?,
    @JvmField val `f$9`: Function2<*, *, *>?,
    @JvmField val `f$10`: MutableState<*>?,
    @JvmField val `f$11`: MutableState<*>?,
    @JvmField val `f$12`: MutableState<*>?,
    @JvmField val `f$13`: MutableState<*>?,
    @JvmField val `f$14`: MutableState<*>?,
    @JvmField val `f$15`: MutableState<*>?,
) : () -> Any? {

    override fun invoke(): Any? {
        // The argument order must match the target's parameters exactly, because swapping two
        // same-typed fields, such as the six states, would still compile but pass the wrong
        // values.
        return SpaceAgentLevelsKt.`$r8$lambda$7bjHnqeJcTUwmLcZFzBKjx4U7Ss`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
            `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`
        )
    }
}
