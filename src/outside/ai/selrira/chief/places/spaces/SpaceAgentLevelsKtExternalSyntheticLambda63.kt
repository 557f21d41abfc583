/*
 * Has the same layout as the twenty-two-capture Compose function object but with three
 * String-then-function pairs instead of six, giving sixteen captured values that are forwarded
 * with each call's Composer and Int.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceAgentChoice
import ai.selrira.chief.client.places.SpaceAgentLevels
import androidx.compose.runtime.Composer
import java.time.LocalDate

/**
 * The fields run as a choice and levels, three String-then-function pairs, two
 * Boolean-then-function pairs, a LocalDate, a no-argument function and two Ints.
 */
class SpaceAgentLevelsKtExternalSyntheticLambda63(
    @JvmField val `f$0`: SpaceAgentChoice?,
    @JvmField val `f$1`: SpaceAgentLevels?,
    @JvmField val `f$2`: String?,
    @JvmField val `f$3`: Function1<*, *>?,
    @JvmField val `f$4`: String?,
    @JvmField val `f$5`: Function1<*, *>?,
    @JvmField val `f$6`: String?,
    @JvmField val `f$7`: Function1<*, *>?,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: Function1<*, *>?,
    @JvmField val `f$10`: Boolean,
    @JvmField val `f$11`: Function1<*, *>?,
    @JvmField val `f$12`: LocalDate?,
    @JvmField val `f$13`: Function0<*>?,
    @JvmField val `f$14`: Int,
    @JvmField val `f$15`: Int,
) : (Composer, Int) -> Any? {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // composer and changed come after all sixteen captures, making eighteen arguments.
        return SpaceAgentLevelsKt.`$r8$lambda$OKu54JNpiW1O1tHLBUjS6e6_YvY`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
            `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`,
            composer, changed
        )
    }
}
