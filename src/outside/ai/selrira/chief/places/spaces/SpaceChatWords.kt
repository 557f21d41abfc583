package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatModel

/**
 * Hands the words the server held for this space to the chat, if there are any.
 */
internal fun keepSpaceWords(
    serverWords: HeldSpaceWords?,
    chat: ChatModel,
) {
    // A null holding leaves the chat's words as they were.
    serverWords?.let { held -> chat.keepSpaceWords(held) }
}
