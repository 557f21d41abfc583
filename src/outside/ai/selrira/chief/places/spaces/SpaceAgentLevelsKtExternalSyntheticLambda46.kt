/*
 * A function object of the (Composer, Int) shape that Compose content takes. It stores twenty-two
 * captured values and forwards them, followed by the call's own Composer and Int, to one static
 * function on SpaceAgentLevelsKt. The captures run as six String-then-one-argument-function pairs,
 * then two Boolean-then-function pairs, then a LocalDate, a no-argument function and two plain
 * Ints.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import androidx.compose.runtime.Composer
import java.time.LocalDate

class SpaceAgentLevelsKtExternalSyntheticLambda46(
    @JvmField val `f$0`: SpaceAgentChoice?,
    @JvmField val `f$1`: SpaceAgentLevels?,
    @JvmField val `f$2`: String?,
    @JvmField val `f$3`: Function1<*, *>?,
    @JvmField val `f$4`: String?,
    @JvmField val `f$5`: Function1<*, *>?,
    @JvmField val `f$6`: String?,
    @JvmField val `f$7`: Function1<*, *>?,
    @JvmField val `f$8`: String?,
    @JvmField val `f$9`: Function1<*, *>?,
    @JvmField val `f$10`: String?,
    @JvmField val `f$11`: Function1<*, *>?,
    @JvmField val `f$12`: String?,
    @JvmField val `f$13`: Function1<*, *>?,
    @JvmField val `f$14`: Boolean,
    @JvmField val `f$15`: Function1<*, *>?,
    @JvmField val `f$16`: Boolean,
    @JvmField val `f$17`: Function1<*, *>?,
    @JvmField val `f$18`: LocalDate?,
    @JvmField val `f$19`: Function0<*>?,
    @JvmField val `f$20`: Int,
    @JvmField val `f$21`: Int,
) : (Composer, Int) -> Any? {

    /**
     * Every call reuses the same captured values; only composer and changed differ between calls,
     * and they always go last.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        // There are twenty-four arguments in all: f$0 through f$21 in order, then composer and
        // changed.
        return SpaceAgentLevelsKt.`$r8$lambda$AWwvgj1joJtIRTr8uUVp4hP6xvc`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
            `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`,
            composer, changed
        )
    }
}
