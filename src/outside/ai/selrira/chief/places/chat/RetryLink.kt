/*
 * Gives the model's retryLink as a plain no-argument callback bound to chat.
 */
package ai.selrira.chief.places.chat

fun retryLinkAction(chat: ChatModel): () -> Unit = chat::retryLink
