package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChangeFrame

/**
 * What the account's change feed tells the chat, through [ConversationFreshnessCoordinator]:
 * whether the feed is connected, each frame of changes, when a full reread is needed, when the
 * feed broke off or fell back to polling, and when the sidebar's layout moved on.
 */
interface ChangeFeedListener {
    /** The feed connected, or went away. */
    fun feedConnected(connected: Boolean)
    /** A frame of changes arrived. */
    fun changed(frame: ChangeFrame)
    /** The feed lost its place: everything shown must be read again. */
    fun snapshotRequired()
    /** The feed broke off. */
    fun interrupted()
    /** The feed could not start; changes are read by polling meanwhile. */
    fun degraded()
    /** The sidebar's layout has a new version. */
    fun sidebarChanged()
}
