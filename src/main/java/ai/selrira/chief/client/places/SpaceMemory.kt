package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/** The signed-in person's memory of a space: whether a memory is held, its label,
 *  and who else is remembered with it.
 *
 *  @param inSpace True when a memory is held and not revoked.
 *  @param label The memory's label.
 *  @param others The names of the other members in it.
 */
data class SpaceMemory(
    val inSpace: Boolean,
    val label: String?,
    val others: List<String>,
) {
    companion object {
        /** Reads the person's memory of a space, and the others remembered with it.
         *
         * @param answer The answer holding "memory" and "people".
         */
        fun of(answer: JsonElement): SpaceMemory {
            val memory = get(answer, "memory")
            // A memory counts as held only with a "capId" and a state other than "revoked"; a
            // missing state still counts as held.
            val inSpace = ChatJson.text(get(memory, "capId")) != null &&
                get(memory, "state").string != "revoked"
            // Others excludes the signed-in person's own row and anyone not marked "inMemory".
            // Nameless entries are dropped, and a missing "people" list gives an empty list.
            val others = get(answer, "people").array
                ?.filter { get(it, "you").bool != true && get(it, "inMemory").bool == true }
                ?.mapNotNull { ChatJson.text(get(it, "name")) }
                ?: emptyList()
            return SpaceMemory(
                inSpace = inSpace,
                label = ChatJson.text(get(memory, "label")),
                others = others,
            )
        }
    }
}
