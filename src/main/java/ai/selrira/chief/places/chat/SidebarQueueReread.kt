package ai.selrira.chief.places.chat

// Without a connection there is nothing to read back.
internal suspend fun sidebarQueueReread(): ai.selrira.chief.client.places.DirectoryLayout? = null
