/*
 * Holds one snapshot of the under-way view: its sections, the quiet pairs and the counts.
 */
package ai.selrira.chief.places.collaboration

internal data class UnderWayEverything(
    val sections: List<UnderWaySection>,
    val quiet: List<Pair<String, String>>,
    val unread: Int,
    val read: Boolean,
    val working: Int,
    val waitingOnYou: Int,
    val spacesWithWork: Int
) {
    /**
     * Depends only on sections, so the counts can be nonzero while this is true.
     */
    val empty: Boolean get() = sections.isEmpty()
}
