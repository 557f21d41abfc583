package ai.selrira.chief.places.memory

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** The label of the button that loads more views: "More views", or
 *  "Reading more…" while more views are loading. */
class MemoryViewsMoreLabel(private val model: MemoryModel) {
    /**
     * Declared on RowScope, so it can only be called inside a row scope, such as a button's
     * content.
     */
    @Composable
    fun RowScope.invoke() {
        ButtonText(if (model.viewsMore) "Reading more…" else "More views")
    }
}
