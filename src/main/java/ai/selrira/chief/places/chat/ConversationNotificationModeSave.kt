package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ConversationNotificationMode
import ai.selrira.chief.client.places.NotificationMode

import androidx.compose.runtime.MutableState

/**
 * Saves one conversation's notification-mode override and updates [current] with the mode the
 * model returns. [failed] ends up holding the error to show, or null on success; [saving] is
 * cleared however the save ends.
 */
suspend fun saveConversationNotificationMode(
    model: ChatModel,
    read: ConversationNotificationMode,
    mode: NotificationMode?,
    current: (ConversationNotificationMode) -> Unit,
    failed: (String?) -> Unit,
    saving: (Boolean) -> Unit,
) {
    // Anything other than a ChiefError leaves the generic message in place before it propagates.
    var message: String? = ChiefError.wentWrong().message
    try {
        val result = model.setConversationMode(read, mode)
        current(result)
        // Reached only after both the call and the assignment succeed, so finally then reports no
        // error.
        message = null
    } catch (error: ChiefError) {
        // The error's own text is not shown; this fixed message replaces it.
        message = "The change wasn't saved. Refresh to get the current preference."
    } finally {
        failed(message)
        // Runs on every exit, including a propagating non-ChiefError, so saving never stays true.
        saving(false)
    }
}
