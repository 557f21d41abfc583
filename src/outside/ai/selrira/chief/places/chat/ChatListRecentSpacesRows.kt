/*
 * Draws one recent space's rows through ChatSpaceRows and routes its setDiscussingIn callback into
 * a MutableState that the caller owns and reads.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectorySpace
import ai.selrira.chief.places.spaces.ChatSpaceRows
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The rows of one recent space, drawn with [ChatSpaceRows].
 */
internal class ChatListRecentSpacesRows(
    private val chat: ChatModel,
    private val space: DirectorySpace,
    private val discussingIn: MutableState<String?>,
) {
    @Composable
    fun Content() {
        // Each callback overwrites discussingIn.value, so a later call replaces an earlier one.
        ChatSpaceRows(chat, space, setDiscussingIn = { discussingIn.value = it })
    }
}
