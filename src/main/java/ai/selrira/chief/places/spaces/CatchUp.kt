package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatThread

/**
 * What a private catch-up in [thread] is about: its space and discussion, or the thread under
 * [root] when one is given. Null outside a space.
 */
fun catchUpRef(chat: ChatModel, thread: ChatThread, root: String? = null): SpaceDiscussionRef? {
    val space = thread.boundSpace ?: return null
    return SpaceDiscussionRef(space, (root ?: thread.discussion).lowercase())
}

/** The catch-up action's words: the main chat is caught up on, a thread summarized. */
fun catchUpWords(chat: ChatModel, ref: SpaceDiscussionRef): String =
    if (ref.isMain) "Catch me up privately on ${chat.spaces.name(ref.space)}" else "Summarize thread privately"
