package ai.selrira.chief.places.filing

import ai.selrira.chief.client.places.FilingProject
import ai.selrira.chief.client.places.SpaceFiling

/** A Space's filing box: read, absent, or not available. */
sealed class SpaceFilingState {
    object Absent : SpaceFilingState()

    object Unavailable : SpaceFilingState()

    /**
     * Only a read box carries a filing and its projects.
     */
    class Read(
        val filing: SpaceFiling,
        val projects: List<FilingProject>,
    ) : SpaceFilingState()
}
