package ai.selrira.chief.places.firstsession

import ai.selrira.chief.client.places.FirstAnswerChoice
import androidx.compose.runtime.Composable

/** Shows the mark for the chosen answer. */
private class AskingAnswerMark(
    private val choice: FirstAnswerChoice,
) : @Composable () -> Unit {
    /**
     * Implementing the composable function type lets this be passed wherever a composable lambda
     * is expected.
     */
    @Composable
    override fun invoke() = AnswerMark(choice)
}
