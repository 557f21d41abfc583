/*
 * Turns one JSON page of changes into a cursor and its entries, throwing ChiefError.unreadable on
 * any malformed header; a page asking for a snapshot carries no entries.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import kotlinx.serialization.json.JsonElement

/** One page of changes and the cursor naming where it resumes. */
class ChangeFrame private constructor(
    val cursor: String,
    val entries: List<ChangeEntry>,
    val snapshotRequired: Boolean,
) {
    companion object {
        /**
         * A cursor is 1 to 4096 digits, slashes, colons and commas starting with a digit, so
         * "12/3,4" passes and "/12" fails.
         */
        fun isCursor(text: String): Boolean =
            text.length in 1..4096 &&
                text.first().let { it in '0'..'9' } &&
                text.all { it in '0'..'9' || it in "/:," }

        @Throws(ChiefError::class)
        fun of(
            value: JsonElement,
            requested: String?,
        ): ChangeFrame {
            val cursor =
                value["cursor"].string
                    ?: throw ChiefError.unreadable("change frame")
            // schema_version must print as exactly 1, and when a cursor was requested the server
            // must echo that same one.
            if (value["schema_version"]?.toString() != "1" ||
                !isCursor(cursor) ||
                (requested != null && requested != cursor)
            ) {
                throw ChiefError.unreadable("change frame")
            }
            val snapshot = value["snapshot_required"].bool == true
            if (snapshot) return ChangeFrame(cursor, emptyList(), true)

            val rows =
                value["changes"].array ?: throw ChiefError.unreadable("change frame")
            if (rows.size > 200) throw ChiefError.unreadable("change frame")
            // Rows that ChangeEntry.of rejects are dropped rather than failing the page, so
            // entries may be shorter than changes.
            val entries = rows.mapNotNull { ChangeEntry.of(it) }
            val frame = ChangeFrame(cursor, entries, false)
            post(frame.entries.size <= 200 && isCursor(frame.cursor)) {
                "a bounded frame with a header-safe cursor"
            }
            return frame
        }
    }
}
