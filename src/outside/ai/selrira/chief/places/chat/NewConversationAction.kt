/*
 * A suspending wrapper that starts a conversation through ChatModel.newConversation.
 */
package ai.selrira.chief.places.chat

internal suspend fun newConversationAction(model: ChatModel) = model.newConversation()
