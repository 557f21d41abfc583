package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceMember
import ai.selrira.chief.theme.PersonAvatar

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

///A 32dp avatar for the member; a guest is shown without a picture.
@Composable
internal fun memberAvatar(member: SpaceMember) {
    // Null drops a guest's picture even when member.picture is set; member.you is passed on
    // unchanged.
    PersonAvatar(member.name, if (member.guest) null else member.picture, member.you, 32.dp)
}
