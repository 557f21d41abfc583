package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.Contact
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens

import androidx.compose.runtime.Composable

// Small avatar of a contact in the people list.
@Composable
internal fun PersonAvatarContent(person: Contact) {
    // The size is fixed to the small token for every contact.
    PersonAvatar(
        name = person.name,
        picture = person.picture,
        size = Tokens.Size.avatarSmall,
    )
}
