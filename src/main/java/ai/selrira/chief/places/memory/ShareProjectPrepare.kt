/*
 * Asks the API to prepare the sharing review for one space, and writes the result or a failure
 * message only while chosen still holds that space's id, so replies for an earlier choice are
 * dropped. Cancellation is rethrown, throwables other than ChiefError go to failed, and working is
 * cleared on every exit.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ProjectShareReview
import ai.selrira.chief.client.places.ProjectShareSpace
import ai.selrira.chief.client.places.ProjectSharingApi
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.failed

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.isActive

import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext

/// shareProjectPrepare reviews who can ask about a project in one space.
/// A newer choice replaces an older response, so failure or review never
/// reaches the wrong destination.
suspend fun shareProjectPrepare(
  api: ProjectSharingApi,
  projectKey: String,
  space: ProjectShareSpace,
  key: String,
  chosen: MutableState<ProjectShareSpace?>,
  failure: MutableState<String?>,
  review: MutableState<ProjectShareReview?>,
  working: MutableState<Boolean>,
) {
  try {
    val context = coroutineContext
    try {
      try {
        val next = api.prepare(projectKey, space.id, key)
        // If the choice moved from space A to B while A's request was pending, chosen holds B's id
        // and A's review is discarded.
        if (chosen.value?.id == space.id) review.value = next
      } catch (caught: Throwable) {
        if (Boundary.fails(caught)) {
          try {
            if (context.isActive && chosen.value?.id == space.id) {
              failure.value = ChiefError.wentWrong().message
            }
          } catch (panic: Throwable) {
            // A throwable that Boundary.contains is swallowed, so the original failure is still
            // rethrown below.
            if (!Boundary.contains(panic)) throw panic
          }
        }
        throw caught
      }
    } catch (cancelled: CancellationException) {
      // Only a CancellationException raised while this coroutine is still active is reported; a
      // real cancellation leaves failure untouched.
      if (context.isActive) {
        try {
          if (chosen.value?.id == space.id) failure.value = ChiefError.wentWrong().message
        } catch (panic: Throwable) {
          if (!Boundary.contains(panic)) throw panic
        }
      }
      throw cancelled
    }
  } catch (failed: ChiefError) {
    if (chosen.value?.id == space.id) failure.value = failed.message
  } catch (cancelled: CancellationException) {
    throw cancelled
  } catch (caught: Throwable) {
    failed(caught)
  } finally {
    working.value = false
  }
}
