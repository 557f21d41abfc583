/*
 * Holds two composable lambdas, each created once when this object initializes and then reused on
 * every read.
 */
package ai.selrira.chief.places.caps

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Shared composable lambdas of the cap gallery. */
internal object `ComposableSingletons$CapGalleryKt` {
    /**
     * The false argument marks the wrapped lambda as untracked for recomposition.
     */
    internal val `lambda-1`: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(1771498779, false, `ComposableSingletons$CapGalleryKt$1`.INSTANCE)

    internal val `lambda-2`: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(2046397870, false, `ComposableSingletons$CapGalleryKt$2`.INSTANCE)
}
