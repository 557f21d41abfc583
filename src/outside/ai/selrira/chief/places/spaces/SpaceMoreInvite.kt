package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

/** Label of the Invite entry in the Space's More options. */
@Composable
internal fun SpaceMoreInvite(colors: Palette) {
    // The ellipsis marks that choosing it leads to a further step.
    ChiefText("Invite people…", ChiefType.ui, colors.text)
}
