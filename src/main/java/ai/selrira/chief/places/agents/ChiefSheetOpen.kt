package ai.selrira.chief.places.agents

/**
 * What makes the add-a-teammate sheet open, and what it opens on: one of
 * the three.
 */
sealed class ChiefSheetOpen {
    /** A new agent, with its place still to choose. */
    object Add : ChiefSheetOpen()

    /** A new agent, for one place that is already chosen. */
    class AddTo(val spaceId: String) : ChiefSheetOpen()

    /** An existing agent, edited in the space [spaceId]. */
    class Edit(val spaceId: String) : ChiefSheetOpen()
}
