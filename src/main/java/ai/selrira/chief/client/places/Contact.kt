package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.Picture
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * A person in the connections someone has shared, an agent included. The id
 * is the tenant user id: it keys adding them to a Conversation and their
 * picture. [via] names the door, a space shared into a connection, and is
 * omitted when it is the someone's own door. [spaces] are the names of the
 * spaces they bring with them. [capId] + [conversationId] are the cap +
 * conversation through which they live their own space; [hidden] is the
 * owner's flag that keeps them out of the list.
 */
data class Contact(
    val id: String,
    val name: String,
    val via: String? = null,
    val hidden: Boolean = false,
    val capId: String? = null,
    val conversationId: String? = null,
    val spaces: List<String> = emptyList(),
    val picture: Picture? = null,
    /** The signer here may bring this person in outright. */
    val mayAddDirectly: Boolean? = null,
    /** The person shares back. An outgoing share may exist with nothing back;
     *  this tells the two apart. */
    val connected: Boolean = true,
    /** The organizations a person belongs to. Empty when the answer omits
     *  them. */
    val organizations: List<String> = emptyList(),
) {
    /**
     * An empty id or name fails here; of() returns null instead when either field is missing from
     * the answer.
     */
    init {
        pre(id.isNotEmpty() && name.isNotEmpty()) { "someone with an id and a name" }
    }

    /**
     * Written out field by field, so a new property shows up here only if added by hand.
     */
    override fun toString(): String =
        "Contact(id=$id, name=$name, via=$via, hidden=$hidden, capId=$capId," +
            " conversationId=$conversationId, spaces=$spaces, picture=$picture," +
            " mayAddDirectly=$mayAddDirectly, connected=$connected," +
            " organizations=$organizations)"

    companion object {
        fun of(value: JsonElement): Contact? {
            // A row without a user id or name yields null and is skipped by the callers, not
            // treated as an error.
            val id = ChatJson.text(value["userId"]) ?: return null
            val name = ChatJson.text(value["name"]) ?: return null
            // Absent flags differ: hidden is false unless exactly true, connected is true unless
            // exactly false, and mayAddDirectly stays null. Spaces without a readable name are
            // dropped.
            return Contact(
                id = id,
                name = name,
                via = ChatJson.text(value["via"]),
                hidden = value["hidden"].bool == true,
                capId = ChatJson.text(value["conversation"]["capId"]),
                conversationId = ChatJson.text(value["conversation"]["conversationId"]),
                spaces = (value["spaces"].array ?: emptyList())
                    .mapNotNull { ChatJson.text(it["name"]) },
                picture = Picture.of(value["picture"]),
                mayAddDirectly = value["mayAddDirectly"].bool,
                // Connected unless the answer says otherwise.
                connected = value["connected"].bool != false,
                organizations = (value["organizations"].array ?: emptyList())
                    .mapNotNull { ChatJson.text(it) },
            )
        }
    }
}
