/*
 * Renders the Notifications row. Its subtitle comes from SettingsWords.until for the stored
 * instant and zone, and its trailing content is a ChiefButton built inside a nested composable
 * lambda. A click on the button launches resumeNotifications in the given coroutine scope, so the
 * composable returns at once while the resume runs asynchronously. The button is given the inverse
 * of notifications.saving, so it follows the current save state of the same choices object. The
 * outer row and the inner lambda each check their own change flags, and either can skip its work
 * on its own.
 */
package ai.selrira.chief.app

import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ManageRow

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NoticeRowContent(
    private val instant: Instant,
    private val zone: ZoneId?,
    private val scope: CoroutineScope,
    private val notifications: NotificationChoices,
) : Function2<Composer, Int, Unit> {
    override fun invoke(`$composer`: Composer, `$changed`: Int) {
        if ((`$changed` and 3) != 2 || !`$composer`.skipping) {
            // Trace markers are emitted only while tracing is on, and each start is matched by the
            // end below.
            if (isTraceInProgress()) traceEventStart(
                1357778592,
                `$changed`,
                -1,
                "ai.selrira.chief.app.SettingsMain.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreens.kt:324)"
            )
            ManageRow(
                "Notifications",
                SettingsWords.until(instant, zone!!),
                null,
                null,
                rememberComposableLambda(
                    -561171110,
                    true,
                    { `$composer`: Composer, `$changed`: Int ->
                        if ((`$changed` and 3) != 2 || !`$composer`.skipping) {
                            if (isTraceInProgress()) traceEventStart(
                                -561171110,
                                `$changed`,
                                -1,
                                "ai.selrira.chief.app.SettingsMain.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreens.kt:325)"
                            )
                            // Remembered resume handler, rebuilt only when scope or choices change
                            `$composer`.startReplaceGroup(2047553893)
                            // `or` evaluates both calls, so each stores its current value in the
                            // composer even when the first one already reports a change.
                            val changed = `$composer`.changedInstance(scope) or `$composer`.changedInstance(notifications)
                            var onResume = `$composer`.rememberedValue()
                            if (changed || onResume === Composer.Empty) {
                                // launch returns immediately and the handler itself yields Unit,
                                // so the resume work runs in scope rather than blocking the click.
                                onResume = {
                                    scope.launch { resumeNotifications(notifications) }
                                    Unit
                                }
                                `$composer`.updateRememberedValue(onResume)
                            }
                            `$composer`.endReplaceGroup()
                            // The fifth argument is !notifications.saving, so it flips whenever
                            // the choices start or finish saving.
                            ChiefButton(onResume as () -> Unit,
                                        ButtonKind.SECONDARY,
                                        true,
                                        false,
                                        !notifications.saving,
                                        null,
                                        `ComposableSingletons$SettingsScreensKt`.INSTANCE.`getLambda_2$app_release`(),
                                        `$composer`,
                                        1573296,
                                        40)
                            if (isTraceInProgress()) traceEventEnd()
                        } else `$composer`.skipToGroupEnd()
                    },
                    `$composer`,
                    54), null, null, `ComposableSingletons$SettingsScreensKt`.INSTANCE.`getLambda_3$app_release`(), null, false, false, 0.0f, 0, 0, null, null, null, null, `$composer`, 12607494, 0, 261996
            )
            // Closes the outer trace started above, after the inner lambda has closed its own.
            if (isTraceInProgress()) traceEventEnd()
        } else `$composer`.skipToGroupEnd()
    }
}
