/*
 * Checks the space id, asks the model for a page handoff to the guest preview and opens it with
 * the URI handler, turning known failures into a notice on the model.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.contract.failed

import android.content.ActivityNotFoundException

import androidx.compose.ui.platform.UriHandler

import java.util.concurrent.CancellationException

// Opens the space's guest preview through a page handoff; any failure is
// reported through the model's notice.
internal suspend fun linkOpenPreview(
    space: String,
    uri: UriHandler,
    model: SpacesModel,
) {
    try {
        // Ids that don't match SPACE_ID stop here, before any handoff is requested.
        if (!SPACE_ID.matches(space)) {
            model.notice = "This space's preview can't be opened from here."
            return
        }
        val handoff = model.pageHandoff("/spaces/$space/guest-preview")
        uri.openUri(handoff)
    } catch (error: ChiefError) {
        model.notice = error.message
    } catch (error: ActivityNotFoundException) {
        model.notice = "No browser is available to open this page."
    } catch (error: IllegalArgumentException) {
        model.notice = "Chief's link to this page could not be opened."
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation isn't swallowed by the Throwable branch below; this
        // catch must stay above it.
        throw error
    } catch (error: Throwable) {
        failed(error)
    }
}
