package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ProjectShareReview
import ai.selrira.chief.client.places.ProjectShareSpace
import ai.selrira.chief.client.places.ProjectSharingApi
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.failed
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Sends the decision. On success, sharing shows the outcome with the returned reference, while
 * declining closes the sheet. working is reset on every exit path.
 */
suspend fun CoroutineScope.decideShare(
    share: Boolean,
    kept: ProjectShareReview,
    space: ProjectShareSpace,
    close: () -> Unit,
    failure: MutableState<String?>,
    api: ProjectSharingApi,
    outcome: MutableState<String?>,
    working: MutableState<Boolean>,
) {
    try {
        val reference = try {
            try {
                api.decide(kept, share)
            } catch (cause: Throwable) {
                // Report unexpected failures while still active, then rethrow
                if (Boundary.fails(cause)) {
                    try {
                        if (isActive) failure.value = ChiefError.wentWrong().message
                    } catch (inner: Throwable) {
                        // Errors that Boundary.contains accepts are dropped so that the original
                        // cause is the one rethrown.
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw cause
            }
        } catch (cause: CancellationException) {
            // A cancelled call still shows the generic error if the scope is active, and it is
            // always rethrown so cancellation propagates.
            if (isActive) {
                try {
                    failure.value = ChiefError.wentWrong().message
                } catch (inner: Throwable) {
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            throw cause
        }
        if (share)
            outcome.value = ShareProjectWords.shared(kept.projectName, space.name, reference)
        else
            close()
    } catch (e: ChiefError) {
        // Known errors show their own message instead of the generic one.
        failure.value = e.message
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Throwable) {
        // Any other error is passed to failed; the finally below still clears working.
        failed(cause)
    } finally {
        // Runs after success, error and cancellation alike, so the working flag cannot stay set.
        working.value = false
    }
}
