/*
 * Turns a history answer into a ThreadHistoryPage by keeping the chapters that parse and
 * condensing the working-memory fields into a ThreadWorkingMemory. A missing chapters array throws
 * ChiefError instead of yielding an empty page.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.post

import kotlinx.serialization.json.JsonElement

/** One page of thread history with its working-memory markers. */
class ThreadHistoryPage(
    val chapters: List<ThreadChapter>,
    val next: Int?,
    val memory: ThreadWorkingMemory,
) {
    companion object {
        @Throws(ChiefError::class)
        fun of(answer: JsonElement): ThreadHistoryPage {
            val raw = answer["chapters"].array
                ?: throw ChiefError.unreadable("chief_conversation_history")
            val ids = mutableSetOf<String>()
            // ids.add is false for an id already seen, so the first chapter with each id wins; raw
            // ids a, b, a give two chapters.
            val chapters = raw.mapNotNull(ThreadChapter::of).filter { ids.add(it.id) }
            val memory = ThreadJson.field(answer, "workingMemory", "working_memory")
            // Memory counts as present when it carries a non-null revision or an event cursor.
            val marker = memory != null &&
                (memory["revision"]?.takeUnless { it.isNull } != null ||
                    ThreadJson.field(memory, "eventCursor", "event_cursor") != null)
            // Compaction entries without a parseable observedAt time are dropped, and any that
            // remain also mark memory as present, even without revision or cursor.
            val compactions = (
                memory?.let { ThreadJson.field(it, "observedCompactions", "observed_compactions") }
            ).array.orEmpty().mapNotNull {
                ThreadJson.text(it, "observedAt", "observed_at")?.let(ChiefTime::date)
            }

            post(chapters.size <= raw.size) { "no chapter is made up" }
            return ThreadHistoryPage(
                chapters,
                ThreadJson.int(answer, "next"),
                ThreadWorkingMemory(marker || compactions.isNotEmpty(), compactions),
            )
        }
    }
}
