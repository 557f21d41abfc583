package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadMessage
import ai.selrira.chief.places.PeopleMap
import ai.selrira.chief.client.places.ThreadReference
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import kotlinx.coroutines.launch
import androidx.compose.ui.Modifier

/** Scroll body: root message as a non-sticky item so it scrolls away with the thread. */
@Composable
internal fun ChatThreadBodyList(
    listState: LazyListState,
    message: ThreadMessage?,
    model: ChatModel,
    thread: ChatThread,
    me: FacePerson,
    people: PeopleMap?,
    rows: ChatThreadRows,
    count: Int,
    status: Boolean,
    failure: String?,
    offline: Boolean,
    colors: Palette,
    root: String,
    items: List<ChatItem>,
    marked: String?,
    peeked: MutableState<ThreadReference?>,
) {
    // Every row opens the original behind a reference into the same sheet.
    val open: (ThreadReference) -> Unit = remember(peeked) { { peeked.value = it } }
    LazyColumn(
        Modifier.fillMaxSize().dismissKeyboardOnFastChatScroll(listState),
        listState,
        PaddingValues(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s4),
    ) {
        // The fixed keys here must never equal an items key, because LazyColumn throws on
        // duplicate keys.
        item(key = "root") {
            // Nothing is drawn until the root message is known.
            if (message != null && people != null) {
                ThreadRow(model, thread, ChatItem.Message(message), me, people, null, rows, open)
            }
        }
        // Zero or negative counts emit nothing, but the item stays in the list.
        item(key = "replies") { if (count > 0) RepliesDivider(count) }
        // Reading / unreachable status below the root (not pinned under the title).
        if (status) item(key = "reading") {
            Column(
                modifier = Modifier.padding(top = GROUP_GAP),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                horizontalAlignment = Alignment.Start,
            ) {
                // A failure message takes priority. Without one, the text reflects whether the
                // device is offline.
                val text = failure ?: if (offline) "Waiting for network" else "Reading replies…"
                ChiefText(text, ChiefType.small.at(13F), if (failure != null) colors.textSecondary else colors.textMuted)
                // A retry link only when there is a failure; it reloads the replies of the root.
                if (failure != null) {
                    QuietLink("Retry", accent = true, action = { model.scope.launch { thread.readReplies(root) } })
                }
            }
        }
        // Same grouping and work-log spacing as the main pane.
        items(
            count = items.size,
            key = { items[it].key },
        ) { i -> ChatThreadItemContent(i, items, marked, model, thread, me, people, rows, open) }
        // Adds s4 below the last row, on top of the s4 vertical content padding.
        item(key = "bottom") { Spacer(Modifier.height(Tokens.Space.s4)) }
    }
}
