/*
 * Opens the discussion for a fixed section by passing its id on.
 */
package ai.selrira.chief.places.collaboration

private class WorkBoardOpenSectionAction(
    private val openDiscussion: (String) -> Unit,
    private val section: UnderWaySection,
) : () -> Unit {
    override fun invoke() = openDiscussion(section.id)
}
