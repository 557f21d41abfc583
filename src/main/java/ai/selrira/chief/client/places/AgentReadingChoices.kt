package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.post
import kotlinx.serialization.json.JsonElement

/**
 * What an agent may be given, and what it has been given.
 */
class AgentReadingChoices(
    /** The current reading, if any. */
    val reading: AgentReading?,
    /** What the owner may choose from, at most 500 of them. */
    val choices: List<AgentReadingChoice>,
    /** Whether the choices came counted; true unless the state says otherwise. */
    val counted: Boolean,
    /** Whether there are more folders than were listed. */
    val moreFolders: Boolean,
) {
    init {
        val ids = choices.map { it.id }
        // of() already drops repeats, so this only catches a list built by hand.
        post(ids.toSet().size == choices.size) { "each choice once" }
    }

    companion object {
        fun of(value: JsonElement): AgentReadingChoices {
            // Each choice once, keeping the first.
            val seen = mutableSetOf<String>()
            // A missing array reads as empty. Only the first 500 rows are read, before bad rows
            // are dropped, so fewer than 500 may come back even when more good rows follow.
            val choices = (value["readingChoices"]["choices"].array ?: emptyList())
                .take(500)
                .mapNotNull { row -> AgentReadingChoice.of(row) }
                .filter { seen.add(it.id) }
            // A missing counted flag means true, while a missing moreFolders flag means false.
            return AgentReadingChoices(
                reading = AgentReading.of(value["reading"]),
                choices = choices,
                counted = value["readingChoices"]["counted"].bool ?: true,
                moreFolders = value["readingChoices"]["moreFolders"].bool == true,
            )
        }
    }
}
