package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryGuest
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable

@Composable
private fun EndAccessTitle(guest: DirectoryGuest, colors: Palette) {
    // The guest name goes into the question as given, with no fallback when blank.
    ChiefText("End access for ${guest.name}?", type = ChiefType.title, color = colors.text)
}
