package ai.selrira.chief.places.chat

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string

import android.database.sqlite.SQLiteDatabase

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

// Follows each snapshot's "before" cursor back through at most eight earlier pages of the same
// incarnation; stops when the cursor runs out, repeats, or a page is missing.
internal fun ChatSavedHistory.earlierRanges(
    db: SQLiteDatabase,
    range: ChatSavedHistory.Range,
    key: ChatSavedHistory.RangeKey,
    job: Job?,
): Sequence<ChatSavedHistory.Range> = sequence {
    var before = range.canonical.get("snapshot").get("before").string
    repeat(8) {
        job?.ensureActive()
        // A missing cursor means no earlier page exists.
        val cursor = before ?: return@sequence
        val earlier = rangeIn(db, range.copy, key.copy(page = "page:$cursor")) ?: return@sequence
        // Pages from another incarnation are not mixed in; the walk ends there.
        if (earlier.incarnation != range.incarnation) return@sequence
        yield(earlier)
        val next = earlier.canonical.get("snapshot").get("before").string
        // A cursor that repeats itself would re-read the same page, so it ends the walk.
        before = if (next == null || next == cursor) null else next
    }
}
