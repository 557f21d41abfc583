package ai.selrira.chief.client.places

import ai.selrira.chief.client.get

import kotlinx.serialization.json.JsonElement

/** The most recent use of a thing: when, on what basis, and in what words, each bounded in
 *  length. No field is required. */
class LastUse(val at: String?, val basis: String?, val words: String?) {
    companion object {
        /**
         * Each field is read with its own length bound: 64 for the time, 20 for the basis and 120
         * for the words.
         */
        fun of(element: JsonElement?) = LastUse(
            OverviewRead.words(element["at"], 64),
            OverviewRead.words(element["basis"], 20),
            OverviewRead.words(element["words"], 120),
        )
    }
}
