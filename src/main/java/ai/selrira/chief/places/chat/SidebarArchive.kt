package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryRows
import ai.selrira.chief.contract.pre

/**
 * Which archive a sidebar row files behind — the lane it rides, or the space Chief made of it —
 * and the name the banner gives it (an agent's `@`, a space's name).
 */
data class SidebarArchive(val key: String, val name: String, val spaceId: String? = null) {
    init {
        val lane = DirectoryRows.archivable(key)
        val managed = key.startsWith("managed:") && spaceId != null && key.length <= 80
        pre(lane || managed) { "a row, by its archive key" }
        pre(name.isNotEmpty()) { "named" }
        pre(spaceId == null || spaceId.length in 1..40) { "a space, by its id" }
    }

    companion object {
        fun managed(spaceId: String, name: String) =
            SidebarArchive(key = "managed:$spaceId", name = name, spaceId = spaceId)
    }
}
