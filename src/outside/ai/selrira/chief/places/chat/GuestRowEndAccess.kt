package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryGuest

import androidx.compose.runtime.MutableState

/**
 * Errors from endGuestAccess still reach the caller. Only the endingAccess flag is reset here.
 */
private suspend fun endGuestAccessFor(
    chat: ChatModel,
    guest: DirectoryGuest,
    endingAccess: MutableState<Boolean>,
) {
    try {
        chat.endGuestAccess(guest)
    } finally {
        // Clear the flag whether or not ending access succeeded.
        endingAccess.value = false
    }
}
