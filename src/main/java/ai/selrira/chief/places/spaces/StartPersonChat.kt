package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.Contact
import ai.selrira.chief.client.places.SpacePerson
import ai.selrira.chief.places.chat.ChatModel

// Opens a conversation with the space member, then shows the chat.
internal suspend fun startPersonChat(chat: ChatModel, person: SpacePerson, chatShows: () -> Unit) {
  // Waits for the conversation first; if converse throws, chatShows is never called.
  chat.converse(contact = Contact(id = person.id, name = person.name))
  chatShows()
}
