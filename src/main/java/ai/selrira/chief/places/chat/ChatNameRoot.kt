package ai.selrira.chief.places.chat

import androidx.compose.runtime.MutableState

/**
 * Saves the title typed in the name dialog as the name of the thread at [root] in [space].
 */
internal suspend fun nameChatRoot(chat: ChatModel, space: String, root: String, title: MutableState<String>) {
    // The title is read once and saved as typed, without trimming.
    chat.spaces.nameThread(space, root, title.value)
}
