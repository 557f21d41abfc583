/*
 * Gives the package short top-level names, lambda_1 to lambda_17, for the CapSectionsLambda
 * objects' label lambdas.
 */
package ai.selrira.chief.places.caps

internal val lambda_1 = CapSectionsLambda1.lambda

/**
 * The suffixes no longer match from here. lambda_2 to lambda_9 take CapSectionsLambda10 to 17, and
 * lambda_10 to lambda_17 take CapSectionsLambda2 to 9, so check the target before you change a
 * reference.
 */
internal val lambda_2 = CapSectionsLambda10.lambda

internal val lambda_3 = CapSectionsLambda11.lambda

internal val lambda_4 = CapSectionsLambda12.lambda

internal val lambda_5 = CapSectionsLambda13.lambda

internal val lambda_6 = CapSectionsLambda14.lambda

internal val lambda_7 = CapSectionsLambda15.lambda

internal val lambda_8 = CapSectionsLambda16.lambda

internal val lambda_9 = CapSectionsLambda17.lambda

internal val lambda_10 = CapSectionsLambda2.lambda

internal val lambda_11 = CapSectionsLambda3.lambda

internal val lambda_12 = CapSectionsLambda4.lambda

internal val lambda_13 = CapSectionsLambda5.lambda

internal val lambda_14 = CapSectionsLambda6.lambda

internal val lambda_15 = CapSectionsLambda7.lambda

internal val lambda_16 = CapSectionsLambda8.lambda

internal val lambda_17 = CapSectionsLambda9.lambda
