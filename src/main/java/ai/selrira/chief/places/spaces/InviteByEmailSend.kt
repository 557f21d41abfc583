package ai.selrira.chief.places.spaces

import androidx.compose.runtime.MutableState

/**
 * The emailed-invitation send of the invite-someone disclosure. On success
 * the address box clears; otherwise the model's notice moves into the
 * problem line and the notice is cleared. Calls
 * `spaces.invite(space, address, true)`.
 */
suspend fun inviteByEmailSend(spaces: SpacesModel, space: String, address: String, emailState: MutableState<String>, problemState: MutableState<String?>) {
    // Only a successful invite empties the box, so a rejected address stays for editing.
    if (spaces.invite(space = space, email = address, directAccess = true)) {
        emailState.value = ""
    } else {
        // Copy before clearing, so the problem line keeps the message.
        problemState.value = spaces.notice
        spaces.notice = null
    }
}
