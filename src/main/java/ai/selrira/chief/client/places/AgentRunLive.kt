/*
 * Parses a run's live events into a bounded view: of keeps assistant and activity entries with
 * text and renumbers the newest 40 from zero.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import kotlinx.serialization.json.JsonElement

class AgentRunLive(val events: List<Event>, val dropped: Int) {
    init { post(events.size <= 40 && dropped >= 0) { "a bounded view" } }

    class Event(val id: Int, val assistant: Boolean, val text: String)

    companion object {
        val none = AgentRunLive(emptyList(), 0)

        fun of(value: JsonElement?): AgentRunLive {
            // Only the first 200 raw events are read; with 150 qualifying, takeLast keeps events
            // 110 to 149 as ids 0 to 39.
            val kept = (get(value, "events").array ?: emptyList()).take(200).mapNotNull { element ->
                val kind = get(element, "kind").string
                val text = OverviewRead.words(get(element, "text"), 1000)
                if ((kind == "assistant" || kind == "activity") && text != null) (kind == "assistant") to text else null
            }.takeLast(40).mapIndexed { index, (assistant, text) -> Event(index, assistant, text) }
            // Clamping a negative or missing count to 0 keeps the init check satisfied.
            val dropped = maxOf(0, get(value, "dropped").int ?: 0)
            return AgentRunLive(kept, dropped)
        }
    }
}
