package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.Card
import ai.selrira.chief.contract.failed

import android.content.ActivityNotFoundException

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

import java.util.concurrent.CancellationException

/**
 * Opens the calendar-connect page handed off for the card. Errors the user can act on are shown
 * through [calendarError]; [openingCalendar] is cleared once the attempt ends.
 */
internal suspend fun openCalendarConsent(
    chat: ChatModel,
    card: Card,
    uri: UriHandler,
    calendarError: MutableState<String?>,
    openingCalendar: MutableState<Boolean>,
) {
    try {
        // A null handoff opens nothing and sets no error.
        chat.calendarConsentHandoff(card)?.let { uri.openUri(it) }
    } catch (failure: ChiefError) {
        calendarError.value = failure.message
    } catch (failure: ActivityNotFoundException) {
        calendarError.value = "The connection page could not be opened."
    } catch (failure: IllegalArgumentException) {
        calendarError.value = "The connection page could not be opened."
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown before the Throwable catch so the coroutine still cancels.
        throw cancelled
    } catch (failure: Throwable) {
        // Other failures go to failed() and leave calendarError unchanged.
        failed(failure)
    } finally {
        // Runs after success, error or cancellation, so the opening flag always clears.
        openingCalendar.value = false
    }
}
