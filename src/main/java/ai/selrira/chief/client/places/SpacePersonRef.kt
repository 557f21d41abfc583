package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.Picture
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * A reference to a person by name, with their user id and picture when known.
 */
data class SpacePersonRef(
    /** The user id, when the view sent one. */
    val userId: String?,
    /** What to call them. */
    val name: String,
    /** Their picture, when the view sent one. */
    val picture: Picture? = null
) {
    /**
     * of returns null for a nameless element, so only direct construction can trip this.
     */
    init {
        pre(name.isNotEmpty()) { "a person is named" }
    }

    companion object {
        /** A person with no known name. */
        val someone = SpacePersonRef(userId = null, name = "Someone")

        /** The person [element] names, or null when it is not an object or has no name. */
        fun of(element: JsonElement?): SpacePersonRef? {
            // A non-object yields null before any field is read.
            element.obj ?: return null
            // A missing name makes the whole reference null instead of falling back. Callers
            // wanting a default can use someone.
            val name = ChatJson.text(get(element, "name")) ?: return null
            return SpacePersonRef(
                userId = ChatJson.text(get(element, "userId")),
                name = name,
                picture = Picture.of(get(element, "picture"))
            )
        }
    }
}
