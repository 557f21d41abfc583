package ai.selrira.chief.places.spaces

import androidx.compose.runtime.MutableState

// Sends an e-mail invite; clears the address on success, otherwise shows the model's notice.
internal suspend fun emailSendInvite(
    model: SpacesModel,
    space: String,
    address: String,
    email: MutableState<String?>,
    problem: MutableState<String?>,
) {
    // The notice is moved, not copied. The model's field is cleared once it has been handed to
    // problem.
    if (model.invite(space, address, true)) {
        email.value = ""
    } else {
        problem.value = model.notice
        model.notice = null
    }
}
