/*
 * Opens a space's guest preview by getting a handoff link for its page from the spaces model and
 * passing it to the caller's open function. Known failures become the model's notice instead of
 * propagating; cancellation is rethrown, and any other fault goes to failed.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.contract.failed

import android.content.ActivityNotFoundException

import java.util.concurrent.CancellationException

/**
 * Open this space's guest preview page through a handoff link; known
 * failures become the model's notice.
 */
suspend fun openPreview(space: String, open: (String) -> Unit, spaces: SpacesModel) {
    try {
        // The id is checked against SPACE_ID before it goes into the path, so an id that doesn't
        // match never reaches pageHandoff.
        if (!SPACE_ID.matches(space)) {
            spaces.notice = "This space's preview can't be opened from here."
            return
        }
        val link = spaces.pageHandoff("/spaces/$space/guest-preview")
        open(link)
    } catch (problem: ChiefError) {
        spaces.notice = problem.message
    } catch (_: ActivityNotFoundException) {
        spaces.notice = "No browser is available to open this page."
    } catch (_: IllegalArgumentException) {
        spaces.notice = "Chief's link to this page could not be opened."
    } catch (abandoned: CancellationException) {
        // Caught before Throwable so that cancellation is rethrown rather than handed to failed.
        throw abandoned
    } catch (fault: Throwable) {
        failed(fault)
    }
}
