package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * The read side: the people in the shares the signer can see.
 */
class ContactList(
    val contacts: List<Contact>,
    /** The signer's own toggle; null when the answer omits it. */
    val peopleMayAddToSpaces: Boolean?,
) {
    init {
        // Ids must be unique. of() meets this by deduping, so direct callers must dedupe too.
        pre(contacts.map { it.id }.toSet().size == contacts.size) { "each person once" }
    }

    companion object {
        fun of(answer: JsonElement): ContactList {
            // A missing contacts array is unreadable, while an empty one is a valid empty list.
            // Rows A, B, A' keep A and B.
            val array = answer["contacts"].array
                ?: throw ChiefError.unreadable("chief_contacts")
            // Each someone once, the first row kept.
            val contacts = array.mapNotNull(Contact::of).distinctBy { it.id }
            return ContactList(
                contacts = contacts,
                peopleMayAddToSpaces = answer["peopleMayAddToSpaces"].bool,
            )
        }
    }
}
