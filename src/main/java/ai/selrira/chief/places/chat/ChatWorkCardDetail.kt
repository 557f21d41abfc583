/*
 * Draws only the detail's value as body-style text in the palette's main text colour; nothing else
 * from WorkRequestDetail appears on the card.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.WorkRequestDetail
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

// One detail line of a work card.
@Composable
internal fun RequestDetailBody(detail: WorkRequestDetail, palette: Palette) {
  ChiefText(detail.value, ChiefType.body, palette.text)
}
