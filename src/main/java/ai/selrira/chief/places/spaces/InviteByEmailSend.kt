package ai.selrira.chief.places.spaces

import androidx.compose.runtime.MutableState

/**
 * The emailed-invitation send of the invite-someone disclosure. On success
 * the address box clears; otherwise the model's notice moves into the
 * problem line and the notice is cleared. Calls
 * `spaces.invite(space, address, true)`.
 */
suspend fun sendInvite(spaces: SpacesModel, space: String, address: String, setEmail: (String) -> Unit, setProblem: (String?) -> Unit) {
    // Only a successful invite empties the box, so a rejected address stays for editing.
    if (spaces.invite(space = space, email = address, directAccess = true)) {
        setEmail("")
    } else {
        // Copy before clearing, so the problem line keeps the message.
        setProblem(spaces.notice)
        spaces.notice = null
    }
}
