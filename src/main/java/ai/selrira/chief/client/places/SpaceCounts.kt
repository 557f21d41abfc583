package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/** What waits in each of your spaces, from chief_space_counts. */
data class SpaceCounts(val spaces: List<SpaceCountRow>) {
    /** How many spaces wait on you. */
    val spacesWaiting: Int get() = spaces.count { it.manageWaiting > 0 || it.tally.waiting > 0 }

    companion object {
        fun of(answer: JsonElement): SpaceCounts {
            val rows = answer.get("spaces").array ?: throw ChiefError.unreadable("chief_space_counts")
            val seen = mutableSetOf<String>()
            return SpaceCounts(rows.mapNotNull(SpaceCountRow::of).filter { seen.add(it.id) })
        }
    }
}
