/*
 * Creates a space through the API, appends it to the listed spaces, clears the working flag and
 * then hands the space to pick. A ChiefError becomes the failure message, cancellation is
 * rethrown, and other throwables go to failed.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ProjectShareSpace
import ai.selrira.chief.client.places.ProjectSharingApi
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.failed

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.isActive

import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext

// shareProjectNewSpace creates a new space for the project, adds it to the
// listed spaces, then picks it.
suspend fun shareProjectNewSpace(
  api: ProjectSharingApi,
  projectName: String,
  newSpaceKey: String,
  spaces: MutableState<List<ProjectShareSpace>?>,
  working: MutableState<Boolean>,
  failure: MutableState<String?>,
  pick: (ProjectShareSpace) -> Unit,
) {
  // Stays null on any failure, so pick runs only after the space was added.
  var created: ProjectShareSpace? = null
  try {
    val context = coroutineContext
    val space =
      try {
        try {
          api.newSpace(projectName, newSpaceKey)
        } catch (caught: Throwable) {
          // An unexpected failure is shown as a general one while the sheet is still active.
          if (Boundary.fails(caught)) {
            try {
              if (context.isActive) failure.value = ChiefError.wentWrong().message
            } catch (panic: Throwable) {
              if (!Boundary.contains(panic)) throw panic
            }
          }
          throw caught
        }
      } catch (cancelled: CancellationException) {
        // A CancellationException while this coroutine is still active is not its own
        // cancellation, so it shows as a general failure.
        if (context.isActive) {
          try {
            failure.value = ChiefError.wentWrong().message
          } catch (panic: Throwable) {
            if (!Boundary.contains(panic)) throw panic
          }
        }
        throw cancelled
      }
    created = space
    // Null counts as empty, so it becomes a one-space list.
    spaces.value = (spaces.value ?: emptyList()) + space
  } catch (failed: ChiefError) {
    failure.value = failed.message
  } catch (cancelled: CancellationException) {
    throw cancelled
  } catch (caught: Throwable) {
    failed(caught)
  } finally {
    working.value = false
  }
  // Runs after finally, so pick sees working false and is skipped whenever an exception
  // propagates.
  created?.let { pick(it) }
}
