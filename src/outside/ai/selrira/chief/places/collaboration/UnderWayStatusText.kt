/*
 * Shows a progress item's text in small type at size 14, using the palette's text color.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.places.CollaborationProgress
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

@Composable
internal fun UnderWayStatusText(progress: CollaborationProgress, colors: Palette) {
    // take(280) keeps the first 280 characters and passes shorter text unchanged.
    ChiefText(progress.text.take(280), ChiefType.small.at(14f), colors.text)
}
