/*
 * Composes the body of one placed-chat row. It renders PlacedRow for the chat and the placed
 * entry, and passes a callback that writes the chosen space into discussingIn. The callback is a
 * DiscussingInSelector kept in the composer's remembered slot inside a replace group. It is built
 * on the first composition and reused afterwards.
 */
package ai.selrira.chief.places.chat

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ChatListPlacedRowItem(
    val chat: ChatModel,
    val placed: ChatModel.Placed,
    val discussingIn: MutableState<String?>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Skip when nothing changed since the last composition
        if ((changed and 3) == 2 && composer.skipping) {
            // Reached only when changed has bit 2 set and bit 1 clear, for example 2, while the
            // composer is skipping.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    82631542,
                    changed,
                    -1,
                    "ai.selrira.chief.places.chat.ChatListPage.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatList.kt:261)",
                )
            }
            val model = chat
            val row = placed
            composer.startReplaceGroup(1172578188)
            val state = discussingIn
            // Remembered selector, created once per composition slot
            var remembered = composer.rememberedValue()
            // Composer.Empty marks an unfilled slot. Only then is a new selector made and stored,
            // so later passes hand PlacedRow the same instance.
            if (remembered == Composer.Empty) {
                remembered = DiscussingInSelector(state)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onDiscussingInSelected = remembered as (String) -> Unit
            composer.endReplaceGroup()
            PlacedRow(
                model,
                row,
                true,
                onDiscussingInSelected,
                composer,
                ChatModel.`$stable` or 0xd80,
                0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
