/*
 * Turns the server's list of addable cap groups into a filtered model: unreadable caps, untitled
 * groups and groups left without caps are dropped, and a missing groups array yields null. The
 * here and atOnce flags are true only when the server sends true.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import kotlinx.serialization.json.JsonElement

/**
 * The groups of caps a Space could add, as the server lists them.
 */
data class SpaceAddable(
    val groups: List<SpaceAddableGroup>,
    val here: Boolean,
    val atOnce: Boolean,
) {
    companion object {
        fun of(value: JsonElement): SpaceAddable? {
            val rows = value["groups"].array ?: return null
            // One set is shared across all groups, so if the first and second group both list cap
            // x, the second loses x and is dropped when x was its only cap.
            val seen = mutableSetOf<String>()
            val groups = rows.mapNotNull { groupElement ->
                // A cap id is kept only in the first group that lists it.
                val caps = groupElement["caps"].array
                    ?.mapNotNull { SpaceAddableCap.of(it) }
                    ?.filter { seen.add(it.capId) }
                    ?: emptyList()
                val title = ChatJson.text(groupElement["title"])
                if (caps.isEmpty() || title == null) return@mapNotNull null
                SpaceAddableGroup(
                    kind = ChatJson.text(groupElement["kind"]).orEmpty(),
                    spaceId = ChatJson.text(groupElement["spaceId"]),
                    title = title,
                    caps = caps,
                )
            }
            return SpaceAddable(
                groups = groups,
                here = value["here"].bool == true,
                atOnce = value["atOnce"].bool == true,
            )
        }
    }
}
