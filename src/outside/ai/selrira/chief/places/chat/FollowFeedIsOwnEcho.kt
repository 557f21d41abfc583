package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChangeEntry

// Function reference to SidebarQueue.isOwnEcho.
class FollowFeedIsOwnEcho(private val receiver: SidebarQueue) : (ChangeEntry) -> Boolean {
    override fun invoke(it: ChangeEntry): Boolean = receiver.isOwnEcho(it)
}
