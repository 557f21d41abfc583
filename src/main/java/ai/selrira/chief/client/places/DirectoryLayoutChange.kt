package ai.selrira.chief.client.places

/**
 * A change to the catalog's layout: [Move] is a Favorites drop, [Sort] a
 * section's mode, [Sections] whether the folders are apart.
 */
sealed class DirectoryLayoutChange {
    /** A Favorites drop: the row, the section it goes to, and where in it. */
    data class Move(
        val row: String,
        val to: DirectorySectionKey,
        val before: DirectoryBefore,
        /** The order as shown, when there is one. */
        val shown: List<String>?,
    ) : DirectoryLayoutChange()

    /** A section's order mode. */
    data class Sort(
        val section: DirectorySectionKey,
        val sort: DirectorySort,
        /** The order the section stands in as shown, when there is one. */
        val shown: List<String>?,
    ) : DirectoryLayoutChange()

    /** Whether the folders are drawn apart. */
    data class Sections(
        val agentsApart: Boolean,
        val orgs: Boolean,
    ) : DirectoryLayoutChange()
}
