/*
 * Shows an edit kind's title as a heading in the strong UI style and the palette's text colour.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

@Composable private fun EditKindTitle(kind: Edit, colors: Palette) = ChiefText(kind.title, ChiefType.uiStrong, colors.text)
