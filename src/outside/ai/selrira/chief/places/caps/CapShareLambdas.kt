package ai.selrira.chief.places.caps

// Kept in its own object so its lambda_1 does not clash with the top-level one in CapSectionsLambdas.kt.
internal object CapShareLambdas {
  /**
   * Same instance as CapShareLambda1.lambda, read when this object first loads.
   */
  val lambda_1 = CapShareLambda1.lambda
}
