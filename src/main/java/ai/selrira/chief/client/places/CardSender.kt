package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/**
 * What Chief knows about the card's sender: [line] is the sentence ready to show, and [name] and
 * [address] are the sender's, clipped, when a sender projection arrived.
 */
class CardSender private constructor(
    val line: String?,
    val name: String?,
    val address: String?
) {
    companion object {
        /**
         * The sender's line, in order of precedence: an explicit line, the projection's own line,
         * a memory-unavailable notice, a timed-out notice, or a line read from the projection.
         * Returns null when there is neither a projection nor a line.
         */
        fun of(answers: JsonElement?, explicitLine: JsonElement?, status: String?): CardSender? {
            // Only the first object entry is the projection; non-object entries are skipped.
            val sender = answers.array?.firstOrNull { it.obj != null }
            val memoryDown = sender != null && (
                sender["memory_available"].bool == false ||
                    sender["memoryAvailable"].bool == false ||
                    sender["code"].string == "memory_unavailable"
                )
            // When memory is down, the notice outranks the projection's fact line, which is never
            // read. The timed-out notice needs answers to be absent or JSON null.
            val line = written(explicitLine)
                ?: sender?.let { written(it["line"]) }
                ?: "Chief couldn't read what it knows about this sender just now (memory unavailable)".takeIf { memoryDown }
                ?: "Chief couldn't read what it knows about this sender just now".takeIf {
                    (answers == null || answers.isNull) && status == "timed_out"
                }
                ?: sender?.takeUnless { memoryDown }?.let { lineOf(it) }
            // A projection with no usable line still yields a sender carrying its name and
            // address.
            if (sender == null && line == null) return null
            return CardSender(
                line = line,
                name = sender?.let { FeedbackWords.clip(it["name"]) },
                address = sender?.let { FeedbackWords.clip(it["address"]) }
            )
        }

        /** A trimmed sentence under the 300-character ceiling — or none. */
        fun written(value: JsonElement?): String? {
            val text = value.string?.trim() ?: return null
            // A blank or over-300-character string counts as absent, so the next source in
            // precedence is tried.
            return if (text.isEmpty() || text.length > 300) null else text
        }

        /**
         * A line read from the sender projection: the first recorded answer if there is one,
         * otherwise the first fact that holds, or nothing.
         */
        fun lineOf(element: JsonElement?): String? {
            val answer = element["answers"].array?.firstOrNull { it.obj != null }
            val key = answer?.let { ChatJson.text(it["answer"]) }
            // A recorded answer outranks every fact below, including own address.
            if (answer != null && key != null) {
                // A reason is shown only for "not_useful" answers.
                val reason = if (key == "not_useful") ChatJson.text(answer["reason"])?.let(FeedbackWords::reason) else null
                return FeedbackWords.said(FeedbackWords.answer(key), reason, ChatJson.date(answer["at"]))
            }
            // The facts, in order: own address, then first contact, then what was written.
            if (element["own"].bool == true) return "From one of your own addresses"
            if ((element["firstContact"] ?: element["first_contact"]).bool == true) return "First email from this sender"
            val youWrote = element["youWrote"] ?: element["you_wrote"]
            // The suffix serves both forms below. youWrote 3 gives "You've written to them 3
            // times, last …", and 1 gives "once".
            val last = ChatJson.date(element["youLastWrote"] ?: element["you_last_wrote"])?.let { ", last ${FeedbackWords.day(it)}" }.orEmpty()
            // A zero or negative count falls through to the boolean form.
            youWrote.int?.takeIf { it > 0 }?.let { return "You've written to them ${if (it == 1) "once" else "$it times"}$last" }
            if (youWrote.bool == true) return "You've written to them$last"
            (element["sharedThreads"] ?: element["shared_threads"]).int?.takeIf { it > 0 }
                ?.let { return "You've both written in $it ${if (it == 1) "thread" else "threads"}" }
            (element["theyWroteThreads"] ?: element["they_wrote_threads"]).int?.takeIf { it > 0 }
                ?.let { return "They've written in $it ${if (it == 1) "thread" else "threads"}; you haven't written to them" }
            return null
        }
    }
}
