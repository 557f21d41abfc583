package ai.selrira.chief.places.chat

import kotlinx.coroutines.CoroutineScope

/** Widens the thread's chip when the thread is shown in a beside column. */
internal suspend fun CoroutineScope.widenChatThreadIfBeside(beside: Boolean, thread: ChatThread?) {
    // No-op when not beside or when thread is null.
    if (beside) thread?.widenChip()
}
