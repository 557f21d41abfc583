/*
 * Chooses the secondary action for a cap item: share when made and handed exists, open when not
 * made and the item has a link, otherwise nothing.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapHandOver
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class SecondActionButton(
    private val made: Boolean,
    private val handed: CapHandOver?,
    private val item: CapItem,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(modifier: Modifier) {
        if (made) {
            // When made is true but handed is null, no button is drawn.
            if (handed != null) {
                ShareButton(item.title, handed, modifier)
            }
        } else {
            item.link?.let { OpenButton(it, modifier) }
        }
    }
}
