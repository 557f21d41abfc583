/*
 * Renders the text of the more-originals button, reading "Reading more…" while model.browsingMore
 * is true and "More originals" otherwise.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** More browsing button label. */
@Composable
internal fun RowScope.MoreOriginalsLabel(model: MemoryModel) {
    ButtonText(if (model.browsingMore) "Reading more…" else "More originals")
}
