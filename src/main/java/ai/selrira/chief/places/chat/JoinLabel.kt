package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.SpaceInvitation
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

@Composable
private fun JoinLabel(invitation: SpaceInvitation, colors: Palette) {
    // The space name is shown unchanged after "Join", in the ui type.
    ChiefText("Join ${invitation.spaceName}", type = ChiefType.ui, color = colors.text)
}
