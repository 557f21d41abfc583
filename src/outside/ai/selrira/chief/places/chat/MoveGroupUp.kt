package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryGroup

// Moves a group one step up the group list.
private suspend fun moveGroupUp(chat: ChatModel, group: DirectoryGroup) =
  chat.moveGroup(group.groupId, true)
