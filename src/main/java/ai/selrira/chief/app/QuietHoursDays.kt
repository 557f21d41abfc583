/*
 * Shows one toggle button per entry in weekdays for choosing quiet-hours days, and marks the form
 * dirty on every toggle.
 */
package ai.selrira.chief.app

import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.stateDescription

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.QuietHoursDays(
    days: MutableState<Set<Int>>,
    dirty: MutableState<Boolean>,
) {
    // Each day is stored in days by its index, not its label, so the third label is stored as 2.
    weekdays.forEachIndexed { weekday, label ->
        val selected = days.value.contains(weekday)
        // selected is read when the button is drawn, so a click removes the index if present and
        // adds it otherwise.
        ChiefButton(
            onClick = {
                days.value =
                    if (selected) days.value - weekday else days.value + weekday
                dirty.value = true
            },
            kind = if (selected) ButtonKind.SECONDARY else ButtonKind.QUIET,
            enabled = true,
            modifier =
                Modifier.semantics {
                    stateDescription =
                        if (selected) {
                            "Quiet hours start on $label"
                        } else {
                            "Not on $label"
                        }
                },
        ) {
            ChiefButtonLabel(label)
        }
    }
}
