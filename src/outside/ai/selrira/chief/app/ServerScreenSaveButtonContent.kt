/*
 * Draws the contents of the Save and test button inside its RowScope: a progress indicator, 16 dp
 * in size with a 2 dp stroke, while probing is true, followed by the label. The probing state
 * belongs to the caller; saveServerAndTest sets such a flag to false when it finishes, and the
 * spinner disappears at the next recomposition. The change flags and the skipping state decide
 * whether the body runs. Trace events wrap it only while tracing is on.
 */
package ai.selrira.chief.app

import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ServerScreenSaveButtonContent(
    private val probing: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$ChiefButton`: RowScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Skips only when the flags mark the inputs as unchanged and the composer allows skipping.
        if ((`$changed` and 17) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(
                -1541898021,
                `$changed`,
                -1,
                "ai.selrira.chief.app.ServerScreen.<anonymous>.<anonymous>.<anonymous> (SettingsScreens.kt:174)"
            )
            // The replace group wraps the conditional spinner, so it can appear or vanish between
            // compositions without disturbing the label's slots.
            `$composer`.startReplaceGroup(-1080499741)
            // Small spinner next to the label while the server is being probed
            if (probing.value) {
                CircularProgressIndicator(
                    Modifier.size(16.dp),
                    LocalContentColor.current,
                    2.dp,
                    0L,
                    0,
                    `$composer`,
                    390,
                    24
                )
            }
            `$composer`.endReplaceGroup()
            ButtonText("Save and test", `$composer`, 6)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
