/*
 * Reads a write's JSON answer into failure messages, account notes and an optional now value, and
 * renders them as one sentence in which failures win over the done message whenever any exist.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import kotlinx.serialization.json.JsonElement

/** What a write achieved. */
public data class SecurityApplied(
    public val now: String?,
    public val notApplied: List<String>,
    public val noAccount: List<String>,
) {
    /** The answer in words: what didn't happen, or that it's done. */
    public val words: String get() = if (notApplied.isNotEmpty()) {
        (listOf("Some of that didn't happen.") + notApplied).joinToString(" ")
    } else {
        (listOf("Done. It applies from now on.") + noAccount).joinToString(" ")
    }

    /** The words for a write that left something undone. */
    public val notAllWords: String get() = (listOf("Some of that didn't happen.") + notApplied)
        .joinToString(" ")

    public companion object {
        public fun of(element: JsonElement?): SecurityApplied {
            // A missing array gives no failures; each entry reads as label, colon, message,
            // dropping the prefix when label is missing and using a fallback message, so
            // {label:"Wifi"} becomes "Wifi: It didn't happen."
            val notApplied = (element["notApplied"].array ?: emptyList()).map { entry ->
                listOfNotNull(
                    ChatJson.text(entry["label"])?.let { "$it:" },
                    ChatJson.text(entry["message"]) ?: "It didn't happen.",
                ).joinToString(" ")
            }
            return SecurityApplied(
                now = ChatJson.text(element["now"]),
                notApplied = notApplied,
                noAccount = noAccountOf(element),
            )
        }
    }
}
