/*
 * Shows the path of a source page as a subheading in the palette's text color.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceProjectSourcePage
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

/**
 * Only shown.path is rendered; no other field of the page appears in this header.
 */
@Composable
internal fun SpaceProjectsSourceHeader(
    shown: SpaceProjectSourcePage,
    colors: Palette
) {
    ChiefText(
        text = shown.path,
        style = ChiefType.subheading,
        color = colors.text
    )
}
