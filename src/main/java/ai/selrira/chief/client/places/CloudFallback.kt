/*
 * Builds a cloud fallback from a JSON answer, returning null unless the answer and its status are
 * objects and both the line and the status words come back from OverviewRead.words; the
 * constructor rejects an empty line.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** A cloud fallback: its status words and the line it shows. */
class CloudFallback(val status: StatusWords, val line: String) {
    init {
        pre(line.isNotEmpty()) { "the fallback's line has words" }
    }

    companion object {
        fun of(answer: JsonElement?): CloudFallback? {
            answer?.obj ?: return null
            answer["status"]?.obj ?: return null
            // The line gets a limit of 500 and the status words 80; a null for either drops the
            // whole fallback rather than showing half of it.
            val line = OverviewRead.words(answer["line"], 500) ?: return null
            val status =
                OverviewRead.words(answer["status"]?.get("words"), 80) ?: return null
            return CloudFallback(StatusWords(status, StatusTone.of(answer["status"]?.get("tone")?.string)), line)
        }
    }
}
