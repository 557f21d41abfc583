package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.MessageReply
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.stream.StreamWords

import java.time.Instant

/** All words for Messages. */
internal object MessagesWords {
    /** The filtered view, named in plain words. */
    fun only(name: String): String {
        pre(name.isNotBlank()) { "a session is named" }
        return "Only messages of $name"
    }

    /** What reply threading folds away, counted in plain words. */
    fun moreReplies(n: Int): String {
        // A count of 0 or less breaks the precondition, so callers check first.
        pre(n > 0) { "more replies to count" }
        return "+$n more replies"
    }

    /** Stands in for a message's words when it has none to show; null when it has. */
    fun words(text: String?): String? = when {
        // Null and blank differ: null gets a pointer to where the words are read, blank gets
        // "Empty message", and any other text yields null so the caller shows it.
        text == null -> "Its words are read through its work's collaboration read"
        text.isBlank() -> "Empty message"
        else -> null
    }

    /** A message's meta line: delivery, read state and time, in plain words. */
    fun meta(delivery: String, read: Boolean, at: Instant?, now: Instant = Instant.now()): String {
        pre(delivery.isNotBlank()) { "a delivery in words" }
        val parts = buildList {
            add(delivery)
            if (read) add("read")
            // With no time, meta("sent", true, null) gives "sent · read".
            if (at != null) add(StreamWords.time(at, now))
        }
        val line = parts.joinToString(" · ")
        // This always holds, since delivery is added before any other part.
        check(ContractKind.POSTCONDITION, line.startsWith(delivery)) { "the delivery first" }
        return line
    }

    /** What a threaded reply says, named by sender. */
    fun reply(reply: MessageReply): String =
        "${reply.said}: ${words(reply.words) ?: "“${reply.words}”"}"
}
