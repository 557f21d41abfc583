package ai.selrira.chief.places.chat

import ai.selrira.chief.client.Picture
import ai.selrira.chief.contract.pre
import java.util.UUID

/**
 * A Same Domain message the person is drafting. [name] is who is being reached out to --
 * never an address.
 */
data class ChatSameDomainDraft(
    val handle: String,
    val name: String,
    val domain: String,
    /** The key the send goes under, made once with the draft. */
    val key: String = "app:${UUID.randomUUID()}",
    /** The picture of who is being reached out to, if there is one. */
    val picture: Picture? = null,
) {
    init {
        // An empty handle, name or domain, or a name holding '@', fails here, so an address never
        // passes as a name.
        pre(
            handle.isNotEmpty() && name.isNotEmpty() && !name.contains('@') && domain.isNotEmpty(),
        ) { "someone by name, never by address" }
    }
}
