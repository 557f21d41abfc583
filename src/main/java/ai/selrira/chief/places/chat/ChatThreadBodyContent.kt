package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Scroll body: root message as a non-sticky item so it scrolls away with the thread. */
@Composable
internal fun ChatThreadBodyContent(
    listState: LazyListState,
    rootMessage: ThreadMessage,
    chat: ChatModel,
    thread: ChatThread,
    me: FacePerson,
    people: PeopleMap,
    rows: ChatThreadRows,
    count: Int,
    showReadNote: Boolean,
    failure: String,
    offline: Boolean,
    colors: Palette,
    root: String,
    chatItems: List<ChatItem>,
    marked: String?,
    original: MutableState<ChatMessage?>,
) {
    LazyColumn(
        Modifier.fillMaxSize().dismissKeyboardOnFastChatScroll(listState),
        listState,
        PaddingValues(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s4),
    ) {
        // The fixed keys here must never equal a chatItems key, because LazyColumn throws on
        // duplicate keys.
        item(key = "root") {
            RootMessageItem(rootMessage, chat, thread, me, people, rows, original)
        }
        item(key = "replies") { RepliesItem(count) }
        // Reading / unreachable status below the root (not pinned under the title).
        if (showReadNote) item(key = "reading") {
            ReadingItem(failure, offline, colors, chat, thread, root)
        }
        // Same grouping and work-log spacing as the main pane.
        items(
            count = chatItems.size,
            key = { chatItems[it].key },
        ) { i -> ChatThreadItemContent(i, chatItems, marked, chat, thread, me, people, rows, original) }
        // Adds s4 below the last row, on top of the s4 vertical content padding.
        item(key = "bottom") { Spacer(Modifier.height(Tokens.Space.s4)) }
    }
}
