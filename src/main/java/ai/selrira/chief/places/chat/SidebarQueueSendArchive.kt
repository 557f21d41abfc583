package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError

// Without a connection every archive write fails as offline.
internal suspend fun sidebarQueueSendArchive(
    write: SidebarArchiveWrite,
): ai.selrira.chief.client.places.ArchiveAnswer =
    throw ChiefError(ChiefError.Code.OFFLINE, "Chief isn't connected.")
