/*
 * Labels the schedule button with the title paired to the chosen id; first throws if no schedule
 * has that id.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable private fun RowScope.ScheduleButtonLabel(editText: MutableState<String>) = ButtonText(schedules.first { it.first == editText.value }.second)
