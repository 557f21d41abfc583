/*
 * Renders ChatSpaceRows for one directory space, with lead set to false and a callback that
 * records the chosen string in the shared discussingIn state.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.places.spaces.ChatSpaceRows
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Suppress("ktlint")
internal class ChatListPageSpaceRow(
    private val chat: ChatModel,
    private val space: ai.selrira.chief.client.places.DirectorySpace,
    private val discussingIn: androidx.compose.runtime.MutableState<String?>
) {
    @Composable
    @Suppress("ktlint")
    operator fun invoke() {
        // Keyless remember yields one stable callback across recompositions, bound to the
        // discussingIn captured at first composition.
        val discussing: kotlin.jvm.functions.Function1<String, Unit> = remember {
            @Suppress("ktlint")
            val discussing: kotlin.jvm.functions.Function1<String, Unit> = {
                discussingIn.value = it

            }
            discussing
        }
        ChatSpaceRows(
            chat = chat,
            space = space,
            lead = false,
            discussing = discussing
        )
    }
}
