package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * What a state looks like in words, with the tone it is said in.
 */
class StatusWords(
    val words: String,
    val tone: StatusTone,
) {
    init {
        pre(words.isNotEmpty()) { "a status is said in words" }
    }

    /**
     * An absent words field takes the fallback, so an empty fallback would fail the precondition
     * in init.
     */
    companion object {
        /** One status from `{ words, tone }`, with a label to show when it names no words. */
        fun of(
            element: JsonElement?,
            fallback: String = "Unknown",
        ): StatusWords =
            StatusWords(
                words = OverviewRead.words(element["words"], 80) ?: fallback,
                tone = StatusTone.of(element["tone"].string),
            )
    }
}
