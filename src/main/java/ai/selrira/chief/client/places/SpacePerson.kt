package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.Picture
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * A person in the space, as one of the view's `people` items describes them.
 */
data class SpacePerson(
    /** The id the view sent. */
    val id: String,
    /** The name the view sent, or "Someone" when it sent none. */
    val name: String,
    /** Whether the view's `role` for this person is `admin`. */
    val admin: Boolean,
    /** Whether this row is yourself. */
    val you: Boolean,
    /**
     * The ids of the agents this person runs, in the order the view sent.
     * Empty when the view reports none.
     */
    val agentIds: List<String>,
    /** Whether this person is a guest. */
    val guest: Boolean,
    /** The person's picture as the view carries it, or none when there is none. */
    val picture: Picture?,
    /** Someone else's access as the view sent it; never on your own row or a guest's. */
    val access: PersonAccess?
) {
    /**
     * Both checks are also kept by of, so a failure here comes from direct construction.
     */
    init {
        pre(id.isNotEmpty() && name.isNotEmpty()) { "a person has an id and a name" }
        // of never hands access to your own row or a guest's, so this cannot fail through of.
        pre(access == null || (!you && !guest)) {
            "access is read only for someone else who is not a guest"
        }
    }

    companion object {
        /**
         * The person a people item describes, or null when it carries no user id.
         */
        fun of(value: JsonElement): SpacePerson? {
            // A row without a usable user id yields null rather than throwing, so callers can skip
            // it.
            val id = personId(get(value, "userId")) ?: return null
            // Anything but a JSON true, including a missing field, counts as false.
            val you = get(value, "you").bool == true
            val guest = get(value, "guest").bool == true
            // A missing name becomes "Someone". A missing agentIds array becomes an empty list,
            // and its non-text items are dropped.
            return SpacePerson(
                id = id,
                name = ChatJson.text(get(value, "name")) ?: "Someone",
                admin = get(value, "role").string == "admin",
                you = you,
                agentIds = (get(value, "agentIds").array ?: emptyList()).mapNotNull(ChatJson::text),
                guest = guest,
                picture = Picture.of(get(value, "picture")),
                // Dropped on your own row and on a guest's.
                access = if (you || guest) null else PersonAccess.of(get(value, "access"))
            )
        }
    }
}
