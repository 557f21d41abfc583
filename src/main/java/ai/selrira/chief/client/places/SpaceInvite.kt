/*
 * Holds an invitation sent to an email and builds one from JSON, returning null when the id or the
 * email is absent.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** A pending invitation sent TO an email. */
data class SpaceInvite(
    /** The invitation's id. */
    val id: String,
    val email: String,
    val name: String,
) {
    init {
        pre(id.isNotEmpty() && email.isNotEmpty() && name.isNotEmpty()) { "an invitation to an email" }
    }

    companion object {
        fun of(value: JsonElement): SpaceInvite? {
            val id = ChatJson.text(value["id"]) ?: return null
            val email = ChatJson.text(value["email"]) ?: return null
            // name falls back to the email, so an invite without a name still passes the init
            // check.
            return SpaceInvite(id = id, email = email, name = ChatJson.text(value["name"]) ?: email)
        }
    }
}
