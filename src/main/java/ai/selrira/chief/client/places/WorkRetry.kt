/*
 * Reads a retry result from JSON: a retried flag that does not read as a boolean throws an
 * unreadable error, while missing words just stay null.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import kotlinx.serialization.json.JsonElement

/** A retry: whether it happened, and any words for the owner. */
data class WorkRetry(val retried: Boolean, val words: String?) {
    companion object {
        fun of(v: JsonElement): WorkRetry =
            WorkRetry(
                retried = v["retried"].bool ?: throw ChiefError.unreadable("chief_work_retry"),
                words = ChatJson.text(v["words"]),
            )
    }
}
