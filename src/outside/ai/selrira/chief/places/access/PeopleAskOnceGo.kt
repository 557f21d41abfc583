/*
 * Runs one ask call and records the outcome in Compose state: the returned said text goes to said,
 * a failed read's error message goes to problem, and busy is reset at the end.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.client.places.AccessAskSame
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PeopleAskOnceGo(
    private val ask: suspend () -> AccessAskSame,
    private val said: MutableState<String?>,
    private val problem: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            when (val read = placeAttempt { ask() }) {
                is PlaceRead.Got -> said.value = (read.value as AccessAskSame).said
                is PlaceRead.Failed -> problem.value = read.error.message
            }
        } finally {
            // Being in finally, busy returns to false even if the call throws or the coroutine is
            // cancelled.
            busy.value = false
        }
    }
}
