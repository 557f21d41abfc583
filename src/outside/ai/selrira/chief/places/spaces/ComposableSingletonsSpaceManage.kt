/*
 * Holds one shared instance of each composable lambda that Space Manage UI code reads, so callers
 * get the same object across recompositions instead of a freshly allocated lambda each time. Most
 * fields wrap a singleton body class with composableLambdaInstance, which pairs it with an integer
 * key and a false tracking flag. The rest are plain composable lambdas that each call Lead with
 * one ChiefIcon. Every value is set once, when the object is first accessed, and is never
 * reassigned, so callers need no particular call order.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefIcon

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared, non-capturing composable lambda instances used by Space Manage,
 * created once instead of on every recomposition.
 */
object `ComposableSingletons$SpaceManageKt` {
    /**
     * The Function3 shape means the body takes one argument of its own before the Composer and the
     * Int flags that Compose passes to every composable. Callers must supply that extra argument,
     * and because it is typed Any? the body alone decides how to read it.
     */
    internal val lambda_1: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(172337441, false, `ComposableSingletons$SpaceManageKt$1`.INSTANCE)
    /**
     * The Function2 shape is a composable with no parameters of its own, only the Composer and the
     * flags Int. Keep each integer key unchanged and distinct, since the runtime uses it to
     * identify this lambda's group between compositions.
     */
    internal val lambda_2: Function2<Composer, Int, Any?> =
        composableLambdaInstance(-304444979, false, `ComposableSingletons$SpaceManageKt$12`.INSTANCE)
    internal val lambda_3: Function2<Composer, Int, Any?> =
        composableLambdaInstance(-447662039, false, `ComposableSingletons$SpaceManageKt$23`.INSTANCE)
    internal val lambda_4: Function2<Composer, Int, Any?> =
        composableLambdaInstance(-1247120811, false, `ComposableSingletons$SpaceManageKt$34`.INSTANCE)
    internal val lambda_5: Function2<Composer, Int, Any?> =
        composableLambdaInstance(304666616, false, `ComposableSingletons$SpaceManageKt$36`.INSTANCE)
    /**
     * These plain lambdas need no wrapper because they capture nothing. Each draws Lead with a
     * fixed icon, so changing the icon here changes it everywhere this field is read.
     */
    internal val lambda_6: @Composable () -> Unit = { Lead(ChiefIcon.MEMORY) }
    internal val lambda_7: @Composable () -> Unit = { Lead(ChiefIcon.BELL) }
    internal val lambda_8: @Composable () -> Unit = { Lead(ChiefIcon.PERSON) }
    internal val lambda_9: @Composable () -> Unit = { Lead(ChiefIcon.KEY) }
    /**
     * The numeric suffix of each referenced body class does not follow the field number:
     * lambda_10, for example, points to the $2 body. When editing, find a body by the class name
     * in the call, not by its position.
     */
    internal val lambda_10: Function2<Composer, Int, Any?> =
        composableLambdaInstance(1591196854, false, `ComposableSingletons$SpaceManageKt$2`.INSTANCE)
    internal val lambda_11: Function2<Composer, Int, Any?> =
        composableLambdaInstance(-2017320706, false, `ComposableSingletons$SpaceManageKt$3`.INSTANCE)
    /**
     * Five fields in a row draw the same CAP icon but are separate objects. A caller comparing
     * lambdas by identity therefore sees them as different, and editing one leaves the other four
     * unchanged.
     */
    internal val lambda_12: @Composable () -> Unit = { Lead(ChiefIcon.CAP) }
    internal val lambda_13: @Composable () -> Unit = { Lead(ChiefIcon.CAP) }
    internal val lambda_14: @Composable () -> Unit = { Lead(ChiefIcon.CAP) }
    internal val lambda_15: @Composable () -> Unit = { Lead(ChiefIcon.CAP) }
    internal val lambda_16: @Composable () -> Unit = { Lead(ChiefIcon.CAP) }
    internal val lambda_17: @Composable () -> Unit = { Lead(ChiefIcon.PEN) }
    internal val lambda_18: Function2<Composer, Int, Any?> =
        composableLambdaInstance(86807222, false, `ComposableSingletons$SpaceManageKt$10`.INSTANCE)
    internal val lambda_19: Function2<Composer, Int, Any?> =
        composableLambdaInstance(-484235814, false, `ComposableSingletons$SpaceManageKt$11`.INSTANCE)
    internal val lambda_20: Function2<Composer, Int, Any?> =
        composableLambdaInstance(-1235784967, false, `ComposableSingletons$SpaceManageKt$13`.INSTANCE)
    internal val lambda_21: Function2<Composer, Int, Any?> =
        composableLambdaInstance(1556084023, false, `ComposableSingletons$SpaceManageKt$14`.INSTANCE)
    internal val lambda_22: Function2<Composer, Int, Any?> =
        composableLambdaInstance(-800770019, false, `ComposableSingletons$SpaceManageKt$15`.INSTANCE)
    internal val lambda_23: Function2<Composer, Int, Any?> =
        composableLambdaInstance(1984092484, false, `ComposableSingletons$SpaceManageKt$16`.INSTANCE)
    internal val lambda_24: Function2<Composer, Int, Any?> =
        composableLambdaInstance(1642117310, false, `ComposableSingletons$SpaceManageKt$17`.INSTANCE)
    internal val lambda_25: Function2<Composer, Int, Any?> =
        composableLambdaInstance(1537065775, false, `ComposableSingletons$SpaceManageKt$18`.INSTANCE)
    internal val lambda_26: Function2<Composer, Int, Any?> =
        composableLambdaInstance(-1180898221, false, `ComposableSingletons$SpaceManageKt$19`.INSTANCE)
    internal val lambda_27: Function2<Composer, Int, Any?> =
        composableLambdaInstance(-658163091, false, `ComposableSingletons$SpaceManageKt$20`.INSTANCE)
    /**
     * From here to the end, every field has the same one-argument Function3 shape as lambda_1.
     * Pass the argument each body expects, since the declared type Any? lets any value through at
     * compile time.
     */
    internal val lambda_28: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(835314745, false, `ComposableSingletons$SpaceManageKt$21`.INSTANCE)
    internal val lambda_29: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(2007658649, false, `ComposableSingletons$SpaceManageKt$22`.INSTANCE)
    internal val lambda_30: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-1378516254, false, `ComposableSingletons$SpaceManageKt$24`.INSTANCE)
    internal val lambda_31: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-942190018, false, `ComposableSingletons$SpaceManageKt$25`.INSTANCE)
    internal val lambda_32: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(1450807818, false, `ComposableSingletons$SpaceManageKt$26`.INSTANCE)
    internal val lambda_33: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(835171531, false, `ComposableSingletons$SpaceManageKt$27`.INSTANCE)
    internal val lambda_34: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-1389615378, false, `ComposableSingletons$SpaceManageKt$28`.INSTANCE)
    internal val lambda_35: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-343844201, false, `ComposableSingletons$SpaceManageKt$29`.INSTANCE)
    internal val lambda_36: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(1857775494, false, `ComposableSingletons$SpaceManageKt$30`.INSTANCE)
    internal val lambda_37: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(1783286024, false, `ComposableSingletons$SpaceManageKt$31`.INSTANCE)
    internal val lambda_38: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(1321918560, false, `ComposableSingletons$SpaceManageKt$32`.INSTANCE)
    internal val lambda_39: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(218227671, false, `ComposableSingletons$SpaceManageKt$33`.INSTANCE)
    /**
     * To add another shared lambda, choose a key not used above and give it its own body
     * singleton.
     */
    internal val lambda_40: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(1209389554, false, `ComposableSingletons$SpaceManageKt$35`.INSTANCE)
}
