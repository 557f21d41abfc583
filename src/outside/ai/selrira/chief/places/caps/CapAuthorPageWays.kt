/*
 * Offers two add ways inside a ColumnScope: sharing a cap made before, or keeping one someone gave
 * you. Each choice runs the callback this object holds for it. The body is skipped when the
 * incoming flags show nothing changed.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.places.manage.AddWays
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class CapAuthorPageWays(private val shareMade: () -> Unit, private val keep: () -> Unit) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(scope: ColumnScope, composer: Composer, i: Int) {
        val changed = i
        // Skips recomposition when the flags mark no change and the composer allows skipping.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(576646864, changed, -1, "ai.selrira.chief.places.caps.CapAuthorPage.<anonymous>.<anonymous> (CapAuthor.kt:383)")
            }
            // Each label is paired with the callback it runs when chosen.
            AddWays(listOf("Share one you made before" to shareMade, "Keep a cap someone gave you" to keep), null, composer, 0, 2)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
