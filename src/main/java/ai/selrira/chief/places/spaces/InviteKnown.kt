/*
 * Sends the invite with the model's key for this request, then forgets that key and reports
 * whether the contact joined at once or must accept.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.Contact
import ai.selrira.chief.client.places.SpacesApi

/** Invites a known contact by id and drops them from the space's invite candidates. */
suspend fun inviteKnownContact(api: SpacesApi, space: String, contact: Contact, model: SpacesModel, request: String, quiet: Boolean): String {
    val added = api.inviteKnown(space, contact.id, model.requestKey(request))
    model.requestKeys.remove(request)
    // A space with no loaded candidates stays absent rather than being added.
    model.inviteCandidates[space]?.let { list -> model.inviteCandidates = model.inviteCandidates + (space to list.filter { it.id != contact.id }) }
    return if (quiet) "" else if (added) "${contact.name} is in the space now." else "Invited ${contact.name}. They join from their Spaces page."
}
