/*
 * Asks the model for a handoff link for a page path and opens it with the UriHandler. Expected
 * failures become a message in the shared problem state.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.contract.failed
import android.content.ActivityNotFoundException
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import java.util.concurrent.CancellationException

// Fetches the handoff link for the page and opens it, reporting known failures through the problem state.
internal suspend fun openSpacePage(uri: UriHandler, model: SpacesModel, path: String, problem: MutableState<String?>) {
  try {
    uri.openUri(uri = model.pageHandoff(path = path))
  } catch (error: ChiefError) {
    problem.value = error.message
  } catch (ignored: ActivityNotFoundException) {
    problem.value = "No browser is available to open this page."
  } catch (ignored: IllegalArgumentException) {
    problem.value = "Chief’s link to this page could not be opened."
  } catch (error: CancellationException) {
    // Cancellation is rethrown before the catch-all, so a cancelled coroutine stops instead of
    // being passed to failed.
    throw error
  } catch (err: Throwable) {
    failed(err)
  }
  return Unit
}
