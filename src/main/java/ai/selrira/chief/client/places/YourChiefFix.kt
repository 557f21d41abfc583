/*
 * Reads a fix hint from JSON, giving null unless both words and a valid path are present.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import kotlinx.serialization.json.JsonElement

class YourChiefFix(
    val words: String,
    val path: String,
) {
    companion object {
        fun of(element: JsonElement?): YourChiefFix? {
            val words = OverviewRead.words(element["words"], 300) ?: return null
            // The path must start with one slash, so "x" and "//x" both give null.
            val path = OverviewRead.words(element["path"], 300)
                ?.takeIf { it.startsWith("/") && !it.startsWith("//") }
                ?: return null
            return YourChiefFix(words, path)
        }
    }
}
