package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.Contact
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens

import androidx.compose.runtime.Composable

/** The small avatar of one person listed in the new-space wizard. */
@Composable
internal fun NewSpaceAvatar(person: Contact) = PersonAvatar(person.name, person.picture, size = Tokens.Size.avatarSmall)
