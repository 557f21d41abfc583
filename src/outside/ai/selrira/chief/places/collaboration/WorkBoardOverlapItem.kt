/*
 * Shows one section's overlap entry for an id.
 */
package ai.selrira.chief.places.collaboration

import androidx.compose.runtime.Composable

internal class WorkBoardOverlapItem(
    private val section: UnderWaySection,
) : @Composable (String) -> Unit {

    @Composable
    override fun invoke(
        id: String,
    ) {
        // The id is lowercased before lookup, and an absent key passes null.
        OverlapLine(section.overlaps[id.lowercase()])
    }
}
