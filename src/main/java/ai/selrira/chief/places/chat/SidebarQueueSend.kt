package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError

// Without a connection every write fails as offline.
internal suspend fun sidebarQueueSend(write: SidebarWrite): ai.selrira.chief.client.places.LayoutAnswer =
    throw ChiefError(ChiefError.Code.OFFLINE, "Chief isn't connected.")
