/*
 * Renders the Agent settings row as a composable body. It keeps a click handler remembered in the
 * composer that opens the agent settings path through the settings links, and passes it to
 * ManageRow together with a fixed icon, a title and a subtitle. The change flags and the
 * composer's skipping state decide whether the body runs or jumps to the end of its group. Trace
 * events bracket the body only while tracing is on.
 */
package ai.selrira.chief.app

import ai.selrira.chief.theme.ManageRow

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class AgentSettingsManageContent(
    private val settingsLinks: SettingsLinks,
) : Function2<Composer, Int, Unit> {
    override fun invoke(`$composer`: Composer, `$changed`: Int) {
        // The body runs unless the flags mark the input as unchanged and the composer allows
        // skipping.
        if ((`$changed` and 3) != 2 || !`$composer`.skipping) {
            if (isTraceInProgress()) traceEventStart(
                -2080214310,
                `$changed`,
                -1,
                "ai.selrira.chief.app.SettingsMain.<anonymous>.<anonymous>.<anonymous> (SettingsScreens.kt:344)"
            )
            val icon = `ComposableSingletons$SettingsScreensKt`.INSTANCE.`getLambda_6$app_release`()
            // Remembered click handler, rebuilt only when the links change
            `$composer`.startReplaceGroup(1786752488)
            val changed = `$composer`.changed(settingsLinks)
            var onClick = `$composer`.rememberedValue()
            // Composer.Empty means nothing is stored in this slot yet, so the first composition
            // creates a handler even when the links did not change.
            if (changed || onClick === Composer.Empty) {
                onClick = { settingsLinks.openYourChief("/agents/settings") }
                `$composer`.updateRememberedValue(onClick)
            }
            `$composer`.endReplaceGroup()
            ManageRow(
                "Agent settings",
                "How your agents consult each other and where they appear",
                null,
                null,
                icon,
                null,
                null,
                null,
                null,
                false,
                false,
                0.0f,
                0,
                0,
                null,
                null,
                null,
                onClick as () -> Unit,
                `$composer`,
                24630,
                0,
                131052
            )
            if (isTraceInProgress()) traceEventEnd()
        } else `$composer`.skipToGroupEnd()
    }
}
