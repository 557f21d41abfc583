package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** What is waiting in one space: the counts, a preview of the last event, and the
 *  time of that event, null when there is none.
 */
class SpaceTally(
    val waiting: Int,
    val unread: Int,
    /** The last event's preview, as the server hands it over. */
    val preview: String?,
    val lastAt: Instant?,
) {
    init {
        pre(waiting >= 0 && unread >= 0) { "counts are not negative" }
    }

    /** Opening clears the unread count and leaves the waiting count. */
    fun read(): SpaceTally {
        // A new tally is built and this one is left unchanged; waiting, preview and lastAt carry
        // over.
        val tally = SpaceTally(waiting, 0, preview, lastAt)
        // Guards that reading never touches the waiting count, only unread.
        check(ContractKind.POSTCONDITION, tally.unread == 0 && tally.waiting == waiting) { "nothing unread" }
        return tally
    }

    companion object {
        /** Reads a tally from the wire; missing counts read as zero. */
        fun of(element: JsonElement?): SpaceTally = SpaceTally(
            waiting = ChatJson.count(element.get("waiting")),
            unread = ChatJson.count(element.get("unread")),
            preview = ChatJson.text(element.get("preview")),
            lastAt = ChatJson.date(element.get("lastAt")),
        )
    }
}
