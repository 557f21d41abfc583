package ai.selrira.chief.client.places

/** What separates two polls of one card. */
class CardChanges(
    val firstLook: Boolean,
    val added: Set<String>,
    /** Old to new, for a gap that changed. */
    val reworded: Map<String, String>,
    val dropped: List<DroppedLine>,
) {
    /**
     * A first look counts as a change even when nothing was added, reworded or dropped.
     */
    val anything: Boolean
        get() = firstLook || added.isNotEmpty() || reworded.isNotEmpty() || dropped.isNotEmpty()
}
