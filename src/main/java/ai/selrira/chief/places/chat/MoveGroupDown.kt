/*
 * Forwards the group's id to chat.moveGroup with false; moveGroupUp passes true.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryGroup

suspend fun moveGroupDown(chat: ChatModel, group: DirectoryGroup) {
    chat.moveGroup(group.groupId, false)
}
