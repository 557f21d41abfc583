package ai.selrira.chief.places.chat

// Cut from src/main/.../places/chat/ChatPlaceKt.kt: a private dispose helper nothing calls
// (it writes a read mark through ChatReading.markSeen, which does not exist).
/**
 * onDispose runs when this effect leaves composition or restarts on a key change, so each leave or
 * restart may write a read mark.
 */
private fun DisposableEffectScope.chatThreadOnDispose(
    listState: LazyListState,
    thread: ChatThread,
    reading: ChatReading,
    conversationKey: String,
    lastSeen: State<String?>,
): DisposableEffectResult = onDispose {
    // Leaving the conversation is the read moment; an empty thread has nothing to mark.
    if (thread.events.isNotEmpty()) {
        // lastSeen is a State read here, at dispose time, so the value stored is the latest one,
        // not the one from when the effect started. The scroll index is likewise taken as the
        // thread is left.
        reading.markSeen(conversationKey, lastSeen.value, listState.firstVisibleItemIndex)
    }
}

