package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.Picture
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/** A person in the space. [caps] counts what they have granted into the space;
 *  [you] is the signed-in person's own row; [guest] marks a guest.
 *
 *  @param id A member's id.
 *  @param name A name.
 *  @param email When it is known.
 *  @param org Their org label, when it is known.
 *  @param admin True when they are an admin.
 *  @param you True for the signed-in person's own row.
 *  @param caps How many capabilities they have granted into the space.
 *  @param guest True for a guest.
 *  @param picture Their profile picture.
 */
data class SpaceMember(
    val id: String,
    val name: String,
    val email: String?,
    val org: String?,
    val admin: Boolean,
    val you: Boolean,
    val caps: Int,
    val guest: Boolean,
    val picture: Picture?,
) {
    /**
     * These rules hold for every member, whether parsed by of or built directly.
     */
    init {
        pre(id.isNotEmpty() && name.isNotEmpty()) { "a member has an id and a name" }
        pre(caps >= 0) { "a count" }
    }

    companion object {
        /** Parses one person entry, or null without a person.
         *
         * @param value A person object.
         */
        fun of(value: JsonElement): SpaceMember? {
            // An entry is dropped only when personId gives no id; every other field has a
            // fallback.
            val id = personId(get(value, "userId")) ?: return null
            // A missing name becomes "Someone" to keep the non-empty name rule. Only the exact
            // role "admin" sets admin, and you and guest need an explicit true, so absent values
            // read as false.
            return SpaceMember(
                id = id,
                name = ChatJson.text(get(value, "name")) ?: "Someone",
                email = ChatJson.text(get(value, "email")),
                org = ChatJson.text(get(value, "org")),
                admin = get(value, "role").string == "admin",
                you = get(value, "you").bool == true,
                caps = ChatJson.count(get(value, "caps")),
                guest = get(value, "guest").bool == true,
                picture = Picture.of(get(value, "picture")),
            )
        }
    }
}
