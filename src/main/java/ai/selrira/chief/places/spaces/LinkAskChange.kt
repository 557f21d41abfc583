package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import androidx.compose.runtime.MutableState

// Switches whether the link asks before someone new joins. On failure the
// toggle falls back to the link's current setting and the error is shown.
internal suspend fun applyAskFirst(
    model: SpacesModel,
    space: String,
    on: Boolean,
    askTick: (Boolean) -> Unit,
    askSaid: (Pair<String, Boolean>?) -> Unit,
) {
    if (model.changeShare(
            space,
            SpacesModel.ShareChange.AskFirst(on),
            true
        )
    ) {
        askSaid((if (on) "Asks before someone new joins" else "Anyone with the link can join") to false)
        return
    }
    // Fall back to the stored setting. If no link is known, assume the toggle never changed, which
    // means !on.
    val current = model.shareLinks[space]?.askFirst ?: !on
    askTick(current)
    // Use the generic error text when the model left no notice. The Boolean is true only on
    // failure.
    askSaid((model.notice ?: ChiefError.wentWrong().message) to true)
    model.notice = null
}
