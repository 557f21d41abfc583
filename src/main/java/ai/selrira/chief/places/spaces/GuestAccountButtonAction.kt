/*
 * Reports every outcome through the shared problem state: it is cleared first, then set to a
 * rejection message when the path check fails, or to a message chosen by the type of exception
 * thrown while building or opening the link.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.SpaceGuest
import ai.selrira.chief.contract.failed
import android.content.ActivityNotFoundException
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import java.util.concurrent.CancellationException

/** Opens the guest's account page through a handoff link, only when the path belongs to this guest. */
internal suspend fun guestAccountButtonAction(
    guest: SpaceGuest,
    space: String,
    uri: UriHandler,
    spaces: SpacesModel,
    problem: MutableState<String?>,
) {
    // Clearing first keeps an earlier failure's message from lingering after a later attempt
    // succeeds.
    problem.value = null
    val accountPath = guest.accountPath
    // Only the exact path built from space and guestId passes; for space "a" and guestId "7" that
    // is "/spaces/a/guests/7/account", and any other path sets the message without opening
    // anything.
    if (accountPath != "/spaces/$space/guests/${guest.guestId}/account") {
        problem.value = "Guest account review is unavailable here."
        return
    }
    try {
        uri.openUri(spaces.pageHandoff(accountPath))
    } catch (e: ChiefError) {
        problem.value = e.message
    } catch (e: ActivityNotFoundException) {
        problem.value = "No browser is available to open this page."
    } catch (e: IllegalArgumentException) {
        problem.value = "Chief’s link to this page could not be opened."
    } catch (e: CancellationException) { // cancellation must propagate
        throw e
    } catch (e: Throwable) {
        failed(e)
    }
}
