/*
 * Suspends while the chat model deletes the group by its id.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryGroup

/** Deletes a group. */
suspend fun deleteGroupAction(chat: ChatModel, group: DirectoryGroup) {
    chat.deleteGroup(group.groupId)
}
