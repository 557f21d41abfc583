package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectorySpace
import ai.selrira.chief.places.spaces.ChatSpaceRows
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The rows of one space in the spaces group, drawn with [ChatSpaceRows].
 */
internal class ChatListSpacesRows(
    private val chat: ChatModel,
    private val space: DirectorySpace,
    private val discussingIn: MutableState<String?>,
) {
    @Composable
    fun Content() {
        // Whatever ChatSpaceRows reports is written into the caller's discussingIn state,
        // replacing the previous value.
        ChatSpaceRows(chat, space, setDiscussingIn = { discussingIn.value = it })
    }
}
