/*
 * Draws the title of one schedule menu entry in the regular UI style with the palette's text
 * colour.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

@Composable internal fun ScheduleMenuItemText(title: String, colors: Palette) =
    ChiefText(title, ChiefType.ui, colors.text)
