package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

/**
 * The computer at the head of a row: its id, its name, and the title shown, which falls
 * back to the name. A row without an id or a name reads as no computer.
 */
class RowComputer(
    val deviceId: String,
    val name: String,
    val title: String,
) {
    companion object {
        fun of(element: JsonElement?): RowComputer? {
            val id = OverviewRead.id(element["deviceId"]) ?: return null
            val name = OverviewRead.words(element["name"], 200) ?: return null
            // A missing title falls back to the name; the name reads with a bound of 200 and the
            // title 220.
            return RowComputer(id, name, OverviewRead.words(element["title"], 220) ?: name)
        }
    }
}
