package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryGroup

// Moves a group one step down the group list.
private suspend fun moveGroupDown(
  chat: ChatModel,
  group: DirectoryGroup,
) =
  chat.moveGroup(group.groupId, false)
