/*
 * Forwards the group's id to chat.moveGroup with true; moveGroupDown passes false.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryGroup

suspend fun moveGroupUp(chat: ChatModel, group: DirectoryGroup) {
    chat.moveGroup(group.groupId, true)
}
