package ai.selrira.chief.contract

/**
 * Marks a failure as expected.
 */
sealed interface ExpectedFailure
