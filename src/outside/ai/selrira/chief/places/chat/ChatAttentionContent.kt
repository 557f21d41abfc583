package ai.selrira.chief.places.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** The attention bell for [open], listing the attention items of [chat]; pressing
 *  it opens the thread's attention panel. */
@Composable
internal fun ChatAttentionContent(
    chat: ChatModel,
    open: ChatThread,
    openPlace: (String?) -> Unit,
) {
    val items = chatAttention(chat, open, openPlace)
    // Keyed on open, so the callback always targets the shown thread and is rebuilt when it
    // changes.
    ChatAttentionBell(
        items,
        remember(open) { { open.attentionOpen = true } },
    )
}
