package ai.selrira.chief.places.world

import ai.selrira.chief.client.places.WorldItem

/** A wire item's selectable id: a person maps to its user id, anything else must have one of
 * the world's selection shapes. Null when neither fits. */
fun mapId(item: WorldItem): String? {
    if (item.role == "person" && item.id.startsWith("person:")) {
        // person:ab becomes user:ab; a tail the user shape rejects gives null, never the raw id.
        val user = "user:" + item.id.removePrefix("person:")
        return user.takeIf { WorldIds.user.matches(it) }
    }
    return item.id.takeIf { WorldIds.selection(it) }
}
