package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string

import java.time.Instant

import kotlinx.serialization.json.JsonElement

// One remembered fact in an answer. saidByPerson is true when the row's
// saidBy is "person".
data class WriterFact(
    val handle: String,
    val about: String,
    val value: String,
    val words: String,
    val saidByPerson: Boolean,
    val line: String?,
    val at: Instant?,
) {
    /**
     * A missing array in an answer reads as an empty list, and a bad row is skipped rather than
     * failing the answer.
     */
    companion object {
        fun of(row: JsonElement): WriterFact? {
            val handle = ChatJson.text(row["handle"]) ?: return null
            // A malformed row is dropped (null), not thrown: only o/ handles
            // of at most 200 characters are kept.
            if (!handle.startsWith("o/") || handle.length > 200) return null
            // about, value and words are required, so any of them missing drops the row. line and
            // at stay null when unreadable, and saidBy that is absent or anything but "person"
            // gives false.
            return WriterFact(
                handle = handle,
                about = ChatJson.text(row["about"]) ?: return null,
                value = ChatJson.text(row["value"]) ?: return null,
                words = ChatJson.text(row["words"]) ?: return null,
                saidByPerson = row["saidBy"].string == "person",
                line = ChatJson.text(row["line"]),
                at = ChatJson.date(row["at"]),
            )
        }

        // The facts remembered in an answer; a fact with no preserved line is
        // left out.
        fun rememberedIn(answer: JsonElement): List<WriterFact> =
            (answer["remembered"].array ?: emptyList()).mapNotNull { of(it) }
                .filter { it.line != null }

        // The lines of the facts an answer used.
        fun usedIn(answer: JsonElement): List<String> =
            (answer["usedFacts"].array ?: emptyList()).mapNotNull { ChatJson.text(it["line"]) }

        // The texts an answer reports as not kept.
        fun notKeptIn(answer: JsonElement): List<String> =
            (answer["notKept"].array ?: emptyList()).mapNotNull { ChatJson.text(it) }
    }
}
