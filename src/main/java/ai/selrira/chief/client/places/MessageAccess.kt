package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/**
 * One short line of the server's words on a message, in a state, with an optional line
 * about its notification and when that was.
 */
public data class MessageAccess(
    public val state: String,
    public val words: String,
    public val notifiedWords: String?,
    public val notifiedAt: Instant?,
) {
    init {
        // The 300-character limit matches the trim and filter in list, so parsed rows never fail
        // this check.
        pre(words.isNotBlank() && words.length <= 300) { "one short line of the server's words" }
        pre(notifiedWords?.let { it.isNotBlank() && it.length <= 300 } ?: true) {
            "one short line about the notification"
        }
    }

    /**
     * Five rows are taken before skipping, so fewer than five entries may return even when later
     * rows are usable.
     */
    public companion object {
        /** At most five readable entries, in the given order; a row without usable words is skipped. */
        public fun list(detailField: JsonElement?): List<MessageAccess> =
            detailField.array.orEmpty().take(5).mapNotNull { row ->
                val words = row.get("words")?.string
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() && it.length <= 300 }
                    ?: return@mapNotNull null
                // The snake_case key wins over the camelCase one, here and for the time.
                val notifiedWords = (row.get("notified_words") ?: row.get("notifiedWords"))?.string
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() && it.length <= 300 }
                // The state must be one to twenty lowercase letters or underscores; a missing or
                // other state becomes "waiting".
                MessageAccess(
                    state = row.get("state")?.string
                        ?.takeIf { Regex("[a-z_]{1,20}").matches(it) }
                        ?: "waiting",
                    words = words,
                    notifiedWords = notifiedWords,
                    // The notification time is read only alongside its words.
                    notifiedAt = notifiedWords?.let {
                        ChatJson.date(row.get("notified_at")) ?: ChatJson.date(row.get("notifiedAt"))
                    },
                )
            }
    }

}
