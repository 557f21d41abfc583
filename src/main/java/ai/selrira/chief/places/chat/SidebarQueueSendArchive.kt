package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError

// Without a connection every archive write fails as offline.
internal suspend fun sidebarQueueSendArchive(
    write: SidebarArchiveWrite,
): SidebarEditOutcome =
    throw ChiefError(ChiefError.Code.OFFLINE, "Chief isn't connected.")
