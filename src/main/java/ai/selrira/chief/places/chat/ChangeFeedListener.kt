package ai.selrira.chief.places.chat

/** Listener for change feed events. */
interface ChangeFeedListener {
    /** Connected or gone. */
    fun feedConnected(connected: Boolean)
    /** The feed's items changed. */
    fun feedChanged(items: List<IndexItem>)
    /** A full snapshot of the feed. */
    fun feedSnapshot()
    /** The sidebar changed. */
    fun sidebarChanged()
}
