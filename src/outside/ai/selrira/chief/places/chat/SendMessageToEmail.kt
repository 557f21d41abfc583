package ai.selrira.chief.places.chat

import androidx.compose.runtime.MutableState

/** Starts a conversation with an e-mail address, using the current `withChief` value. */
internal suspend fun sendMessageToEmail(
    chat: ChatModel,
    email: String,
    withChief: MutableState<Boolean>,
) = chat.messageSomeone(toEmail = email, injectChief = withChief.value)
