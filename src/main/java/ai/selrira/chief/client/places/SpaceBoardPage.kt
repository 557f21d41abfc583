package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.long
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * The Space board. Only board state: its revision, its items, the Space it names, and the `personal` mark as a boolean.
 */
data class SpaceBoardPage(
    val revision: Long,
    val items: List<BoardItem>,
    val spaceId: String?,
    val personal: Boolean,
) {
    init {
        pre(spaceId == null || SPACE.matches(spaceId)) { "a Space id, when it names one" }
    }

    companion object {
        /** A Space id: a ULID, not a uuid. */
        @JvmField
        val SPACE = Regex("^[0-9A-HJKMNP-TV-Z]{26}$")

        fun of(answer: JsonElement): SpaceBoardPage {
            // A missing or negative revision makes the whole board unreadable.
            val revision = answer["revision"].long
                ?.takeIf { it >= 0 } ?: throw ChiefError.unreadable("the space's board")
            val list = answer["items"].array ?: throw ChiefError.unreadable("the space's board")

            // At most 100 items, each id once.
            val seen = mutableSetOf<String>()
            // The cap counts raw entries, so an unreadable item still uses one of the 100 slots.
            // Of a repeated id, the first is kept.
            val items = list.take(100).mapNotNull { BoardItem.of(it) }
                .filter { seen.add(it.id) }
            // A malformed Space id reads as no Space instead of failing, so the init check cannot
            // throw here.
            val spaceId = answer["spaceId"].string?.takeIf { SPACE.matches(it) }
            // Absent or not true reads as false.
            val personal = answer["personal"].bool == true

            return SpaceBoardPage(revision, items, spaceId, personal).also {
                check(ContractKind.POSTCONDITION, it.items.map { item -> item.id }.toSet().size == it.items.size) {
                    "each item once"
                }
            }
        }
    }
}
