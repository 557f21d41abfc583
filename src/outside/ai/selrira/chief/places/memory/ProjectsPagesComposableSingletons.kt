/*
 * Holds thirty-four composable lambdas for the projects pages. All of them are built when the
 * object is first accessed and then reused by every composition that reads a field. Each field
 * pairs a group key with a content object whose invoke receives the Composer and the changed-flags
 * int. Function3 fields take one extra first argument; the Function2 fields, lambda_2, lambda_3
 * and lambda_17, take none, so each field's arity must match the slot it is passed to.
 */
package ai.selrira.chief.places.memory

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Composable-lambda holders for the projects pages. Each content lambda captures nothing,
 * so it is kept as one shared instance instead of a fresh lambda per composition.
 */
object `ComposableSingletons$ProjectsPagesKt` {
    /**
     * composableLambdaInstance takes a key, a tracked flag and a block; tracked is false because
     * the field is never reassigned, so no later instance needs invalidating. The key identifies
     * the lambda's group in the composition, so changing it makes Compose treat the content as new
     * and discard state remembered inside it.
     */
    internal val lambda_1: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-877397676, false, `ComposableSingletons$ProjectsPagesKt$1`)
    /**
     * Field numbers do not follow object suffixes: lambda_2 wraps the object ending in $12, while
     * lambda_10 wraps $2, so find content by field name, not by suffix.
     */
    internal val lambda_2: Function2<Composer, Int, Any?> =
        composableLambdaInstance(580230014, false, `ComposableSingletons$ProjectsPagesKt$12`)
    internal val lambda_3: Function2<Composer, Int, Any?> =
        composableLambdaInstance(2070798719, false, `ComposableSingletons$ProjectsPagesKt$23`)
    /**
     * lambda_4 through lambda_9 wrap $29 to $34 in order; editing one entry must not shift the
     * keys or targets of the others.
     */
    internal val lambda_4: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(810585903, false, `ComposableSingletons$ProjectsPagesKt$29`)
    internal val lambda_5: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-560306970, false, `ComposableSingletons$ProjectsPagesKt$30`)
    internal val lambda_6: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(817285459, false, `ComposableSingletons$ProjectsPagesKt$31`)
    internal val lambda_7: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-1337791131, false, `ComposableSingletons$ProjectsPagesKt$32`)
    internal val lambda_8: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-2115442870, false, `ComposableSingletons$ProjectsPagesKt$33`)
    internal val lambda_9: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(150913026, false, `ComposableSingletons$ProjectsPagesKt$34`)
    /**
     * lambda_10 through lambda_16 wrap $2 to $8, and lambda_17 then takes $9.
     */
    internal val lambda_10: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-1705065543, false, `ComposableSingletons$ProjectsPagesKt$2`)
    internal val lambda_11: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(270684834, false, `ComposableSingletons$ProjectsPagesKt$3`)
    internal val lambda_12: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(557695110, false, `ComposableSingletons$ProjectsPagesKt$4`)
    internal val lambda_13: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-191229278, false, `ComposableSingletons$ProjectsPagesKt$5`)
    internal val lambda_14: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(947982977, false, `ComposableSingletons$ProjectsPagesKt$6`)
    internal val lambda_15: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-1092416960, false, `ComposableSingletons$ProjectsPagesKt$7`)
    internal val lambda_16: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-256548310, false, `ComposableSingletons$ProjectsPagesKt$8`)
    /**
     * Declared Function2, so this content receives only the Composer and changed flags and cannot
     * fill a slot expecting a scoped, three-argument lambda.
     */
    internal val lambda_17: Function2<Composer, Int, Any?> =
        composableLambdaInstance(-880290643, false, `ComposableSingletons$ProjectsPagesKt$9`)
    /**
     * lambda_18 and lambda_19 wrap $10 and $11; $12 is skipped because lambda_2 holds it.
     */
    internal val lambda_18: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-1383621600, false, `ComposableSingletons$ProjectsPagesKt$10`)
    internal val lambda_19: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-871343529, false, `ComposableSingletons$ProjectsPagesKt$11`)
    /**
     * lambda_20 through lambda_29 wrap $13 to $22 in order, leaving $23 to lambda_3.
     */
    internal val lambda_20: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-1986632742, false, `ComposableSingletons$ProjectsPagesKt$13`)
    internal val lambda_21: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(1716960273, false, `ComposableSingletons$ProjectsPagesKt$14`)
    internal val lambda_22: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-674065798, false, `ComposableSingletons$ProjectsPagesKt$15`)
    internal val lambda_23: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(897004529, false, `ComposableSingletons$ProjectsPagesKt$16`)
    internal val lambda_24: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(338208474, false, `ComposableSingletons$ProjectsPagesKt$17`)
    internal val lambda_25: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(1170971361, false, `ComposableSingletons$ProjectsPagesKt$18`)
    internal val lambda_26: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(722586494, false, `ComposableSingletons$ProjectsPagesKt$19`)
    internal val lambda_27: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-1701107019, false, `ComposableSingletons$ProjectsPagesKt$20`)
    internal val lambda_28: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-165756729, false, `ComposableSingletons$ProjectsPagesKt$21`)
    internal val lambda_29: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(1049662584, false, `ComposableSingletons$ProjectsPagesKt$22`)
    /**
     * lambda_30 through lambda_34 wrap $24 to $28, so each suffix from $1 to $34 is held by
     * exactly one field.
     */
    internal val lambda_30: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(1551470829, false, `ComposableSingletons$ProjectsPagesKt$24`)
    internal val lambda_31: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(1788010828, false, `ComposableSingletons$ProjectsPagesKt$25`)
    internal val lambda_32: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(99629232, false, `ComposableSingletons$ProjectsPagesKt$26`)
    internal val lambda_33: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(-1434530980, false, `ComposableSingletons$ProjectsPagesKt$27`)
    /**
     * All fields are set during object initialization, so the first read of any one field builds
     * every instance.
     */
    internal val lambda_34: Function3<Any?, Composer, Int, Any?> =
        composableLambdaInstance(977031025, false, `ComposableSingletons$ProjectsPagesKt$28`)
}
