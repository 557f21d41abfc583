package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.places.firstsession.FirstSessionSheetView
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.LocalAgentFacts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** The chat screen: the open conversation or the chat list, with the chat sheets drawn over it. */
@Composable
fun ChatPlace(chat: ChatModel) {
    val colors = Chief.colors
    // Agent facts are folded from the space's people together with the thread's own participants.
    val participants = chat.thread?.participants.orEmpty()
    val allParticipants = chat.spaces.people
    // Keyed on both inputs, so facts are refolded only when either changes.
    val facts = remember(allParticipants, participants) { ChatFold.facts(allParticipants.values, participants) }
    CompositionLocalProvider(LocalAgentFacts provides facts) {
    Box(
        modifier = Modifier.fillMaxSize().background(colors.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        if (chat.inConversation) {
            // Back is intercepted only while a conversation is open; on the list it falls through.
            BackHandler {
                chat.focus = ChatModel.Focus.LIST
            }
            ChatConversationView(chat) { chat.focus = ChatModel.Focus.LIST }
        } else {
            ChatListPage(chat)
        }
    }
    // These sheets come after the Box so they draw over it, and stay inside the provider so they
    // read the same agent facts.
    ChatPrivateWorkSheet(chat)
    chat.firstSession.sheet?.let { FirstSessionSheetView(chat, it) }
    SidebarSheets(chat)
    }
}

/**
 * How far, in pixels, the last item's bottom edge lies below the viewport's end. Zero when
 * nothing is visible, and a large sentinel distance while the last item is not visible yet.
 */
fun distanceFromBottom(state: LazyListState): Int {
    val layoutInfo = state.layoutInfo
    val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull() ?: return 0
    // The last item is not laid out yet: report it as far away.
    if (lastVisible.index < layoutInfo.totalItemsCount - 1) return 1073741823
    // Example: offset 900 plus size 200 minus viewport end 1000 gives 100. maxOf clamps to 0 when
    // the last item ends above the viewport end, such as on a list shorter than the screen.
    val distance = maxOf(0, lastVisible.offset + lastVisible.size - layoutInfo.viewportEndOffset)
    check(ContractKind.POSTCONDITION, distance >= 0) { "distance from bottom must not be negative" }
    return distance
}
