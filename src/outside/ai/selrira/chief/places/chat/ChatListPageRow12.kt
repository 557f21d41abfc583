/*
 * Renders PlacedRow for one placed row with a callback that records the chosen string in
 * discussingIn.
 */
package ai.selrira.chief.places.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Suppress("ktlint")
internal class ChatListPageRow12(
    private val chat: ChatModel,
    private val row: ChatModel.Placed,
    private val discussingIn: androidx.compose.runtime.MutableState<String?>
) {
    @Composable
    @Suppress("ktlint")
    operator fun invoke() {
        // remember has no keys, so the lambda stays the same across recompositions and keeps
        // writing to the discussingIn captured at first composition.
        val discussing: kotlin.jvm.functions.Function1<String, Unit> = remember {
            @Suppress("ktlint")
            val discussing: kotlin.jvm.functions.Function1<String, Unit> = {
                discussingIn.value = it

            }
            discussing
        }
        PlacedRow(
            chat = chat,
            row = row,
            discussing = discussing
        )
    }
}
