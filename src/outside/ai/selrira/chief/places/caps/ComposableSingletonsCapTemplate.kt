/*
 * Holds sixteen composable lambdas as fields of one object, so each is built once, on first use of
 * the object, and the same instance is returned on every read. Each field passes a call to a
 * CapTemplateLambda function to composableLambdaInstance with its own integer key and the tracked
 * flag set to false, then casts the result to a plain function type. Fifteen fields take a
 * RowScope receiver, while lambda_13 takes two untyped arguments. Field numbers do not match the
 * numbers of the functions they call.
 */
package ai.selrira.chief.places.caps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsCapTemplate {
  /**
   * The first argument is the key the composer uses to identify this lambda. Every field here has
   * a different key, so a key copied along with a field would give two lambdas the same identity.
   * The caller's changed bitmask is passed through untouched.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1641030363, false) { scope: RowScope, composer: Composer?, changed: Int ->
    CapTemplateLambda1(scope, composer, changed)
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * This calls CapTemplateLambda9, not CapTemplateLambda2. lambda_2 through lambda_9 call
   * functions 9 through 16, and lambda_10 through lambda_16 call 2 through 8. Look up the called
   * function rather than inferring it from the field number.
   */
  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(144505286, false) { scope: RowScope, composer: Composer?, changed: Int ->
    CapTemplateLambda9(scope, composer, changed)
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * The cast works because the object returned by composableLambdaInstance also implements the
   * three-argument function type. A field whose lambda had a different arity would need a matching
   * FunctionN type, as lambda_13 shows.
   */
  internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-449852572, false) { scope: RowScope, composer: Composer?, changed: Int ->
    CapTemplateLambda10(scope, composer, changed)
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1801954814, false) { scope: RowScope, composer: Composer?, changed: Int ->
    CapTemplateLambda11(scope, composer, changed)
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-94971938, false) { scope: RowScope, composer: Composer?, changed: Int ->
    CapTemplateLambda12(scope, composer, changed)
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_6: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1311248158, false) { scope: RowScope, composer: Composer?, changed: Int ->
    CapTemplateLambda13(scope, composer, changed)
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_7: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(118100690, false) { scope: RowScope, composer: Composer?, changed: Int ->
    CapTemplateLambda14(scope, composer, changed)
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_8: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(2115604906, false) { scope: RowScope, composer: Composer?, changed: Int ->
    CapTemplateLambda15(scope, composer, changed)
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_9: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1745635590, false) { scope: RowScope, composer: Composer?, changed: Int ->
    CapTemplateLambda16(scope, composer, changed)
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * This starts the second run: lambda_10 calls CapTemplateLambda2, and each later field calls the
   * next number up, ending with lambda_16 calling CapTemplateLambda8.
   */
  internal val lambda_10: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-569815299, false) { scope: RowScope, composer: Composer?, changed: Int ->
    CapTemplateLambda2(scope, composer, changed)
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_11: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-736161593, false) { scope: RowScope, composer: Composer?, changed: Int ->
    CapTemplateLambda3(scope, composer, changed)
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_12: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1971478823, false) { scope: RowScope, composer: Composer?, changed: Int ->
    CapTemplateLambda4(scope, composer, changed)
  } as Function3<RowScope, Composer, Int, Unit>

  // Two-argument composable lambda: receiver and value come before the composer.
  internal val lambda_13: Function4<Any?, Any?, Composer, Int, Unit> =
      composableLambdaInstance(252393073, false) {
    // Both leading parameters are typed Any?, so the compiler checks nothing about what callers
    // pass. CapTemplateLambda5 receives them as given, and this is the only field cast to
    // Function4.
    scope: Any?,
    value: Any?,
    composer: Composer?,
    changed: Int ->
    CapTemplateLambda5(scope, value, composer, changed)
  } as Function4<Any?, Any?, Composer, Int, Unit>

  internal val lambda_14: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1060919879, false) { scope: RowScope, composer: Composer?, changed: Int ->
    CapTemplateLambda6(scope, composer, changed)
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_15: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1739659971, false) { scope: RowScope, composer: Composer?, changed: Int ->
    CapTemplateLambda7(scope, composer, changed)
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_16: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1494118271, false) { scope: RowScope, composer: Composer?, changed: Int ->
    CapTemplateLambda8(scope, composer, changed)
  } as Function3<RowScope, Composer, Int, Unit>
}
