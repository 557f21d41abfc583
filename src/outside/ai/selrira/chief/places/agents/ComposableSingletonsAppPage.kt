/*
 * Holds four row-scoped button-content wrappers, created once on first access to the object and
 * then shared by every caller.
 */
package ai.selrira.chief.places.agents

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsAppPage {
    /**
     * Each wrapper takes a fixed integer key, false as the tracked flag, and the top-level block
     * it delegates to; lambda_1 and lambda_4 both show Save but keep separate keys and blocks.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(
        1259888382,
        false,
        ComposableSingletonsAppPage1,
    )

    internal val lambda_2: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(
        1597516606,
        false,
        ComposableSingletonsAppPage2,
    )

    internal val lambda_3: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(
        -1571012035,
        false,
        ComposableSingletonsAppPage3,
    )

    internal val lambda_4: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(
        1453684769,
        false,
        ComposableSingletonsAppPage4,
    )
}
